/*
 * Hands the skull spectre to the GeckoLib entity renderer with its own model, forcing one render
 * type and shifting the whole draw upward before delegating.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders the spectre raised {@link #HOVER_HEIGHT} blocks above its position, with an
 * auto-glowing layer on top.
 */
public class SkullSpectreRenderer extends GeoEntityRenderer<SkullSpectreEntity> {

    private static final float HOVER_HEIGHT = 0.3f;

    public SkullSpectreRenderer(EntityRendererProvider.Context context) {
        super(context, new SkullSpectreModel());
        this.f_114477_ = 0.4f;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(SkullSpectreEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Every draw uses RenderType.m_110473_ with the given texture, whatever buffer source is
        // passed.
        return RenderType.m_110473_(texture);
    }

    @Override
    public void m_7392_(SkullSpectreEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // The offset is pushed before super and popped after it, so it moves everything super
        // draws for this entity, including added layers, and does not carry over to the next
        // entity.
        poseStack.m_252880_(0f, HOVER_HEIGHT, 0f);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
