// Stand-in for Minecraft (client): net.minecraft.client.gui.components.PlayerFaceRenderer, only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    /** draw: the 8x8 face of the 64x64 skin, scaled to size */
    public static void m_280354_(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        g.m_280163_(skin, x, y, 8, 8, size, size, 64, 64);
    }
}
