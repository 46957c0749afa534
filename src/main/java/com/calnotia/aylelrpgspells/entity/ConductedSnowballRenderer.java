/*
 * Draws a conducted snowball through GeckoLib with fixed model, texture and animation locations in
 * the mod's namespace. Drawing reads only the synced state and the big flag: a waiting snowball is
 * skipped entirely, and the finale is scaled by the spell's finale scale inside its own pose push
 * and pop. Entity rotation is suppressed and the shadow radius is zero.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.builtin.SnowballConductorSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders a {@link ConductedSnowballProjectile} with its GeckoLib model. The
 * model is hidden while the snowball is waiting, the finale is scaled up,
 * and no shadow or entity rotation is applied.
 */
@OnlyIn(Dist.CLIENT)
public class ConductedSnowballRenderer extends GeoEntityRenderer<ConductedSnowballProjectile> {

    public ConductedSnowballRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/conducted_snowball.geo.json");
            private final ResourceLocation tex = rl("textures/entity/conducted_snowball.png");
            private final ResourceLocation anim = rl("animations/conducted_snowball.animation.json");

            @Override
            public ResourceLocation getModelResource(ConductedSnowballProjectile e) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(ConductedSnowballProjectile e) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(ConductedSnowballProjectile e) {
                return anim;
            }

            @Override
            public RenderType getRenderType(ConductedSnowballProjectile animatable, ResourceLocation texture) {
                // Gives the model its own render type for whatever texture is passed, which here
                // is always tex.
                return RenderType.m_110473_(texture);
            }
        });
        // The shadow radius is 0, so no shadow is drawn, even for the scaled-up finale.
        this.f_114477_ = 0f;
    }

    @Override
    public void m_7392_(ConductedSnowballProjectile entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Not drawn until it appears; the finale is drawn at its configured scale.
        int state = entity.getState();
        if (state == ConductedSnowballProjectile.STATE_WAITING) return;
        // The push and pop keep the scale from leaking into later rendering; the early return
        // above comes before the push, so the two stay balanced.
        poseStack.m_85836_();
        if (entity.isBig()) {
            float s = SnowballConductorSpellDefinition.INSTANCE.getFinaleScale();
            // A uniform scale about the entity's origin; for example, a finale scale of 2 doubles
            // the model along every axis.
            poseStack.m_85841_(s, s, s);
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    @Override
    protected void applyRotations(ConductedSnowballProjectile animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // No rotation: the model keeps a fixed orientation.
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }
}
