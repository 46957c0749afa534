// Stand-in for Minecraft (client): net.minecraft.client.renderer.MultiBufferSource, only the members this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
