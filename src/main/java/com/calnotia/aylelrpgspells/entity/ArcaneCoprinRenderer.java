/*
 * Renders the coprin through GeckoLib with its model plus an auto-glowing layer, and shifts the
 * whole render by the entity's flight offset when it reports one. The shift is made inside a
 * paired pose push and pop, so it never carries over to whatever renders next.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for the Arcane Coprin. Adds an auto-glowing layer and, while the
 * entity reports a flight offset, translates the model by it.
 */
public class ArcaneCoprinRenderer extends GeoEntityRenderer<ArcaneCoprinEntity> {

    public ArcaneCoprinRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ArcaneCoprinModel());
        // Suppress the vanilla drop shadow.
        this.f_114477_ = 0f;
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void m_7392_(ArcaneCoprinEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 offset = entity.getFlightOffset(partialTick);
        // No offset: render as normal, without the extra pose push.
        if (offset == null) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        // The translation is bracketed by this call and the matching one after the super render,
        // so only this entity's draw is moved.
        poseStack.m_85836_();
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

}
