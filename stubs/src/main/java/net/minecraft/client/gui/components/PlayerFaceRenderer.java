// Stand-in for Minecraft (client): net.minecraft.client.gui.components.PlayerFaceRenderer, only the members this mod calls.
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
