// Stand-in for Minecraft (client): net.minecraft.client.renderer.ItemInHandRenderer, only the members this mod calls.
package net.minecraft.client.renderer;

/** Draws held items; nothing is drawn in the stand-in. */
public class ItemInHandRenderer {
}
