// Stand-in for Minecraft: net.minecraftforge.client.gui.overlay.VanillaGuiOverlay, only the members this mod calls.
package net.minecraftforge.client.gui.overlay;

public enum VanillaGuiOverlay {
    ;
}
