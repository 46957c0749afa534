// Stand-in for Minecraft (client): net.minecraft.client.renderer.texture.OverlayTexture, only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
