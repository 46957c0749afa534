/*
 * Binds the burst entity to a fixed GeckoLib model, texture and animation, and adds a glowmask
 * layer. When the entity's synced scale is not 1, it wraps the standard GeckoLib render in a scale
 * about a pivot. The scale is read fresh each frame, so the renderer keeps no per-entity state.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders the soul-explosion burst with GeckoLib, with an auto-glowing layer
 * on top. The {@link SoulExplosionEntity#getScale()} scales the whole model.
 */
public class SoulExplosionRenderer extends GeoEntityRenderer<SoulExplosionEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "geo/soul_explosion.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/soul_explosion.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "animations/soul_explosion.animation.json");

    public SoulExplosionRenderer(EntityRendererProvider.Context ctx) {
        // The anonymous model ignores its argument and returns the same three resources for every
        // entity.
        super(ctx, new GeoModel<SoulExplosionEntity>() {
            @Override
            public ResourceLocation getModelResource(SoulExplosionEntity entity) {
                return MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(SoulExplosionEntity entity) {
                return TEXTURE;
            }

            @Override
            public ResourceLocation getAnimationResource(SoulExplosionEntity entity) {
                return ANIMATION;
            }
        });
        this.f_114477_ = 0f;
        // Glowmask layer so the burst stays lit.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * Scales the whole burst model about the point half a block above the
     * entity, which is where {@code SoulExplosionEntity#spawnAt} was asked to
     * put the burst.
     */
    @Override
    public void m_7392_(SoulExplosionEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource,
                       int packedLight) {
        float scale = entity.getScale();
        // Only an exact 1.0, the synced default, skips the pose changes; any other value,
        // including the clamped minimum 0.1, takes the scaled path.
        if (scale == 1.0f) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }
        poseStack.m_85836_();
        // Translate up, scale, translate back, so points are scaled about y = 0.5; with scale 2, a
        // model point at y = 0 ends at 0.5 + 2 × (0 − 0.5) = −0.5.
        poseStack.m_252880_(0, 0.5f, 0);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_252880_(0, -0.5f, 0);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    @Override
    public RenderType getRenderType(SoulExplosionEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110473_(texture);
    }
}
