// Stand-in for Minecraft (client): net.minecraft.client.renderer.block.BlockRenderDispatcher, only the members this mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
