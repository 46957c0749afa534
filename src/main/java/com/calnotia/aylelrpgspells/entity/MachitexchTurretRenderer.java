/*
 * Renders the Machitexch turret through GeckoLib with an auto-glowing layer. The turret has no
 * animation controllers, so the nested Model poses its bones every frame from the entity's client
 * state: the root unfolds after landing and sinks while dying, the head swivels to the barrel yaw
 * and the barrel takes the aim pitch plus a short kick after each shot. While the turret is still
 * flying along its throw arc the whole render is shifted by its flight offset, inside a paired
 * pose push and pop, like the coprin.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for the Machitexch turret: procedural unfold, swivel, aim and recoil.
 */
public class MachitexchTurretRenderer extends GeoEntityRenderer<MachitexchTurretEntity> {

    public MachitexchTurretRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.f_114477_ = 0.35f;
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void m_7392_(MachitexchTurretEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        Vec3 offset = entity.getFlightOffset(partialTick);
        if (offset == null) {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    /**
     * GeckoLib model for the turret. Bones: {@code root} (unfold and death scale), {@code head}
     * (swivel) and {@code barrel} (pitch and recoil kick).
     */
    public static class Model extends GeoModel<MachitexchTurretEntity> {

        private static final ResourceLocation GEO = rl("geo/machitexch_turret.geo.json");
        private static final ResourceLocation TEX = rl("textures/entity/machitexch_turret.png");
        private static final ResourceLocation ANIM = rl("animations/machitexch_turret.animation.json");

        /** Barrel kick upward at the moment of a shot, in degrees. */
        private static final float RECOIL_DEGREES = 14f;

        @Override public ResourceLocation getModelResource(MachitexchTurretEntity turret) { return GEO; }
        @Override public ResourceLocation getTextureResource(MachitexchTurretEntity turret) { return TEX; }
        @Override public ResourceLocation getAnimationResource(MachitexchTurretEntity turret) { return ANIM; }

        @Override
        public void setCustomAnimations(MachitexchTurretEntity turret, long instanceId,
                                        AnimationState<MachitexchTurretEntity> state) {
            CoreGeoBone root = this.getAnimationProcessor().getBone("root");
            CoreGeoBone head = this.getAnimationProcessor().getBone("head");
            CoreGeoBone barrel = this.getAnimationProcessor().getBone("barrel");
            float partial = state.getPartialTick();

            // Unfold: folded (flat and narrow) in flight, eased open over DEPLOY_TICKS after
            // landing. The held display is always shown open.
            float open;
            if (turret.isHeldDisplay()) {
                open = 1f;
            } else {
                float planted = turret.getPlantedAge(partial);
                float t = Mth.m_14036_(planted / MachitexchTurretEntity.DEPLOY_TICKS, 0f, 1f);
                open = t * t * (3f - 2f * t);
            }
            // Dying: sinks to nothing over DEATH_TICKS.
            float alive = 1f;
            if (turret.m_21224_()) {
                alive = 1f - Mth.m_14036_((turret.f_20919_ + partial) / MachitexchTurretEntity.DEATH_TICKS, 0f, 1f);
            }
            if (root != null) {
                float xz = (0.75f + 0.25f * open) * alive;
                root.setScaleX(xz);
                root.setScaleY((0.45f + 0.55f * open) * alive);
                root.setScaleZ(xz);
            }

            boolean aiming = !turret.isHeldDisplay() && open >= 1f;
            if (head != null) {
                head.setRotY(aiming ? -turret.getAimYawRelative(partial) * 0.017453292F : 0f);
            }
            if (barrel != null) {
                float pitch = aiming ? turret.getAimPitch(partial) : 0f;
                // Kick eases out over RECOIL_TICKS after the shot. Pitch is negative upward, so the
                // kick is subtracted to lift the barrel.
                float since = turret.getTicksSinceShot(partial);
                float kick = since < MachitexchTurretEntity.RECOIL_TICKS
                        ? RECOIL_DEGREES * (1f - since / MachitexchTurretEntity.RECOIL_TICKS) : 0f;
                barrel.setRotX(-(pitch - kick) * 0.017453292F);
            }
        }

        private static ResourceLocation rl(String path) {
            return new ResourceLocation("aylelrpgspells", path);
        }
    }
}
