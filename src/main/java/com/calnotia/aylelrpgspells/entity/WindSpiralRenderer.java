/*
 * Draws the wind spiral as a procedural tornado rather than a textured model. It grows over the
 * spiral's first ticks and is animated from the entity's age, and it renders within 96 blocks of
 * the camera whatever the frustum.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.ElementalSpellClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Rend la spirale de vent: aucune texture vanilla, une tornade dessinée via
 * {@link ElementalSpellClientEffects#drawTornado} dont la phase suit le temps
 * de vie de l'entité.
 */
@OnlyIn(Dist.CLIENT)
public class WindSpiralRenderer extends EntityRenderer<WindSpiralProjectile> {

    private static final ResourceLocation NONE = new ResourceLocation("minecraft", "textures/misc/white.png");

    public WindSpiralRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn under the spiral.
        this.f_114477_ = 0f;
    }

    @Override
    public ResourceLocation m_5478_(WindSpiralProjectile entity) {
        return NONE;
    }

    @Override
    public boolean m_5523_(WindSpiralProjectile entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The frustum is ignored; the only test is a squared distance under 9216, that is 96
        // blocks.
        return entity.m_20275_(camX, camY, camZ) < 96d * 96d;
    }

    @Override
    public void m_7392_(WindSpiralProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        // Inverting the current pose matrix and transforming the origin gives the camera position
        // in the entity's local frame.
        Matrix4f invView = new Matrix4f(poseStack.m_85850_().m_252922_()).invert();
        Vector4f cam = invView.transform(new Vector4f(0f, 0f, 0f, 1f));
        // The entity's age in seconds, at 20 ticks per second, with partialTick smoothing between
        // ticks.
        float time = (entity.f_19797_ + partialTick) / 20f;
        // Grossit sur les premiers ticks (apparition), puis file à taille pleine.
        float grow = Math.min(1f, (entity.f_19797_ + partialTick) / 3f);
        ElementalSpellClientEffects.drawTornado(poseStack, buffer, this.f_114476_.m_253208_(),
                cam.x(), cam.y(), cam.z(), 0f, -0.35f, 0f,
                time, 1.15f * (0.4f + 0.6f * grow), 1f, entity.m_19879_());
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
