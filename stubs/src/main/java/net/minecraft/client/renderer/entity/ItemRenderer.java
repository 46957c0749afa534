// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.ItemRenderer, only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drawing does nothing. */
public class ItemRenderer {
    /** renderModelLists */
    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer buffer) {}

    /** renderStatic */
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {}
}
