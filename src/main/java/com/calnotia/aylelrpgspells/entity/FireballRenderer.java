/*
 * Draws fireball projectiles through GeckoLib with the model above, using a render type built from
 * the per-spell texture and a fixed light level.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FireballRenderer extends GeoEntityRenderer<FireballProjectile> {

    public FireballRenderer(EntityRendererProvider.Context context) {
        super(context, new FireballModel());
    }

    @Override
    public RenderType getRenderType(FireballProjectile animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Built only from the texture the model chose, so each element's texture gets its own
        // render type.
        return RenderType.m_110473_(texture);
    }

    @Override
    public void m_7392_(FireballProjectile entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // always rendered at full brightness
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, 15728880);
    }
}
