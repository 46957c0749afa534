/*
 * Exposes the spell master's notoriety to client screens through static calls. The gauge is drawn
 * from the client's notoriety value for "spell_master". The page's open, render and click calls
 * all go through one lazily created panel, so they share its state.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyGaugeRenderer;
import com.calnotia.aylelrpgleveling.api.client.NpcNotorietyPagePanel;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class LevelingSpellMasterNotorietyGaugeClientBridge {
    private LevelingSpellMasterNotorietyGaugeClientBridge() {
    }

    /**
     * Always 34, whatever the notoriety value, so a caller can reserve the space before drawing.
     */
    public static int gaugeHeight() {
        return 34;
    }

    public static void renderGauge(GuiGraphics g, Font font, int left, int y, int width) {
        NpcNotorietyGaugeRenderer.render(g, font, left, y, width,
                CalnotiaRPGAPI.getClientNpcNotoriety("spell_master"));
    }

    private static NpcNotorietyPagePanel panel;

    /**
     * Builds the panel on the first call only and returns the cached one after that, so whatever
     * open() sets up stays in place for renderPage and clickPage.
     */
    private static NpcNotorietyPagePanel panel() {
        if (panel == null) {
            panel = new NpcNotorietyPagePanel("spell_master",
                    Component.m_237115_("gui.aylelrpgspells.notoriety_page.npc"));
        }
        return panel;
    }

    public static void openPage() {
        panel().open();
    }

    public static void renderPage(GuiGraphics g, Font font, int x, int y, int w, int h, int mouseX,
            int mouseY) {
        panel().render(g, font, x, y, w, h, mouseX, mouseY);
    }

    public static boolean clickPage(double mouseX, double mouseY) {
        return panel().mouseClicked(mouseX, mouseY);
    }
}
