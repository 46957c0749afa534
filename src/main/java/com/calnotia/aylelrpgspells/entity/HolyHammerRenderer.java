/*
 * Renders the Holy Hammer slam on the client by handing the entity to GeckoLib's entity renderer
 * with a new HolyHammerModel, which poses and scales the hammer each frame from the entity's age.
 * The render type and the light are overridden here, so the hammer's look does not depend on the
 * world light at its spot.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for {@link HolyHammerEntity} — the Holy Hammer slam strike. Always rendered at full
 * brightness, regardless of the light at its position.
 */
public class HolyHammerRenderer extends GeoEntityRenderer<HolyHammerEntity> {

    public HolyHammerRenderer(EntityRendererProvider.Context context) {
        super(context, new HolyHammerModel());
    }

    @Override
    public RenderType getRenderType(HolyHammerEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The render type is chosen from the texture alone; the buffer source and partial tick are
        // ignored.
        return RenderType.m_110473_(texture);
    }

    @Override
    public void m_7392_(HolyHammerEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The caller's packedLight is dropped for the full-brightness value (block and sky light
        // both 15), which is what keeps the hammer lit in the dark.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, 15728880);
    }
}
