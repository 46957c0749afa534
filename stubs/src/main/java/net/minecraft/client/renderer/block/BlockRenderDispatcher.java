// Stand-in for Minecraft (client): net.minecraft.client.renderer.block.BlockRenderDispatcher, only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Drawing does nothing. */
public class BlockRenderDispatcher {
    /** renderSingleBlock */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}

    /** renderBreakingTexture */
    public void m_110918_(BlockState state, BlockPos pos, Level level, PoseStack pose, VertexConsumer buffer) {}
}
