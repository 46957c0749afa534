/*
 * Fits the shared SpellGrimoireRenderer to the grimoire page interface as the "spells" tab: every
 * rendering, mouse and tab-open call is forwarded to SpellGrimoireRenderer.INSTANCE, and this
 * class keeps no state beyond its constant tab data.
 */
package com.calnotia.aylelrpgspells.gui;

import com.calnotia.aylelrpgleveling.api.IGrimoirePage;
import com.calnotia.aylelrpgspells.client.gui.SpellGrimoireRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Onglet "Sorts" du grimoire unifié. Le rendu et les clics sont délégués à
 * {@link SpellGrimoireRenderer}.
 */
@OnlyIn(Dist.CLIENT)
public class SpellGrimoirePage implements IGrimoirePage {

    /**
     * The only instance, since the constructor is private, so any registration of this tab must
     * use this field.
     */
    public static final SpellGrimoirePage INSTANCE = new SpellGrimoirePage();

    private static final ResourceLocation TAB_ICON = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/item/fireball_book.png");

    private SpellGrimoirePage() {}

    @Override public String getTabId() { return "spells"; }
    @Override public int getSortOrder() { return 100; }
    @Override public ResourceLocation getTabIcon() { return TAB_ICON; }
    @Override public int getTabIconSize() { return 128; }
    @Override public Component getTabTitle() {
        return Component.m_237115_("spell.aylelrpgspells.grimoire.tab");
    }
    /**
     * One sheet is reported, and the sheet argument of the render and mouse methods below is
     * ignored, so every sheet index draws the same content.
     */
    @Override public int getSheetCount() { return 1; }
    @Override public void onTabOpened() { SpellGrimoireRenderer.INSTANCE.onOpened(); }

    @Override
    public void setScreenTransform(float drawX, float drawY, float scale) {
        SpellGrimoireRenderer.INSTANCE.setTransform(drawX, drawY, scale);
    }

    @Override
    public void renderLeft(GuiGraphics g, int sheet, int lx, int y, int leftW, int h) {
        // The grimoire's width and height are passed through unchanged, so the renderer lays out
        // within whatever area the caller gives.
        SpellGrimoireRenderer.INSTANCE.renderLeft(g, lx, y, leftW, h);
    }

    @Override
    public void renderRight(GuiGraphics g, int sheet, int rx, int y, int rightW, int h) {
        SpellGrimoireRenderer.INSTANCE.renderRight(g, rx, y, rightW, h);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button, int sheet) {
        return SpellGrimoireRenderer.INSTANCE.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy, int sheet) {
        // The drag deltas dx and dy are dropped: the renderer gets only the current position and
        // button, and its result is returned unchanged.
        return SpellGrimoireRenderer.INSTANCE.mouseDragged(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button, int sheet) {
        return SpellGrimoireRenderer.INSTANCE.mouseReleased(mx, my, button);
    }
}
