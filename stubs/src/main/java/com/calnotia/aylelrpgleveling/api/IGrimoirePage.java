// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.IGrimoirePage, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A tab another mod adds to the class grimoire; each sheet has a left and a right page. */
public interface IGrimoirePage {
    String getTabId();

    int getSortOrder();

    ResourceLocation getTabIcon();

    Component getTabTitle();

    void renderLeft(GuiGraphics g, int sheet, int x, int y, int width, int height);

    void renderRight(GuiGraphics g, int sheet, int x, int y, int width, int height);

    default int getTabIconSize() {
        return 16;
    }

    default int getSheetCount() {
        return 1;
    }

    default void onTabOpened() {
    }

    default void setScreenTransform(float drawX, float drawY, float scale) {
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button, int sheet) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY, int sheet) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button, int sheet) {
        return false;
    }
}
