// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.LivingEntityRenderer, only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    /** model, layers */
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    /** render: the model draws nothing here; then each layer renders, as the game does. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack pose,
                        net.minecraft.client.renderer.MultiBufferSource buffers, int packedLight) {
        float age = entity.f_19797_ + partialTick;
        for (RenderLayer<T, M> layer : f_115291_) {
            // Limb swing and head yaw go in as zero here; the game computes them from motion.
            layer.m_6494_(pose, buffers, packedLight, entity, 0f, 0f, partialTick, age, 0f, entity.m_146909_());
        }
    }

    /** getRenderType */
    protected net.minecraft.client.renderer.RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Always null here; the game builds a type from the texture.
        return null;
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }
}
