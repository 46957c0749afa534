/*
 * Draws the ribbon's GeckoLib model from fixed model, texture and animation resources, turned to
 * the entity's interpolated heading and offset sideways by a sine sway. The sway reads the
 * projectile's synced state: it stops once the ribbon is bursting and fades with distance while a
 * target is locked. Rotation is applied by hand in m_7392_, and the inherited rotation hook is
 * left empty.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client renderer for the snow powder ribbon. While in flight the ribbon sways side to side;
 * once it is locked onto a target, the sway fades out as it closes in.
 */
@OnlyIn(Dist.CLIENT)
public class SnowPowderRibbonRenderer extends GeoEntityRenderer<SnowPowderRibbonProjectile> {

    /**
     * Peak sideways offset in blocks, before fading.
     */
    private static final float SWAY_BLOCKS = 0.35F;
    /**
     * At 1.1 turns per second, one sway cycle takes about 0.91 seconds, roughly 18 ticks.
     */
    private static final float SWAY_TURNS_PER_SECOND = 1.1F;

    /**
     * Distance to the target's centre at which the sway reaches zero.
     */
    private static final float SWAY_FADE_NEAR = 0.8F;
    /**
     * Extra distance over which the sway grows back to full; the sway is fully on at 0.8 + 2.5 =
     * 3.3 blocks.
     */
    private static final float SWAY_FADE_SPAN = 2.5F;

    public SnowPowderRibbonRenderer(EntityRendererProvider.Context context) {
        // Anonymous model that returns the same three resources for every ribbon.
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/snow_powder_ribbon.geo.json");
            private final ResourceLocation tex = rl("textures/entity/snow_powder_ribbon.png");
            private final ResourceLocation anim = rl("animations/snow_powder_ribbon.animation.json");

            @Override
            public ResourceLocation getModelResource(SnowPowderRibbonProjectile e) {
                return this.geo;
            }

            @Override
            public ResourceLocation getTextureResource(SnowPowderRibbonProjectile e) {
                return this.tex;
            }

            @Override
            public ResourceLocation getAnimationResource(SnowPowderRibbonProjectile e) {
                return this.anim;
            }

            @Override
            public RenderType getRenderType(SnowPowderRibbonProjectile animatable, ResourceLocation texture) {
                return RenderType.m_110473_(texture);
            }
        });
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(SnowPowderRibbonProjectile entity, Frustum frustum, double x, double y, double z) {
        // Ignores the frustum and draws whenever the entity is within 96 blocks of the given point
        // (squared, 9216).
        return entity.m_20275_(x, y, z) < 96.0 * 96.0;
    }

    @Override
    public void m_7392_(SnowPowderRibbonProjectile entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Both angles are blended between the previous and current tick by partialTick, so the
        // turn is smooth between ticks.
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());

        poseStack.m_85836_();
        // Moves the pivot to the ribbon's mid-height so the rotations below turn it about its
        // centre.
        poseStack.m_252880_(0.0F, entity.m_20206_() * 0.5F, 0.0F);
        // Orient the model along the ribbon's flight heading.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        if (!entity.isImpacting()) {
            // Side-to-side sway while in flight.
            float t = (entity.f_19797_ + partialTick) / 20.0F;
            // The translation is along the rotated X axis, so the sway is sideways to the heading.
            // Example: with a fade of 1 and a sine of 1, the offset is 0.35 blocks.
            poseStack.m_252880_(SWAY_BLOCKS * swayFade(entity)
                    * Mth.m_14031_(t * SWAY_TURNS_PER_SECOND * ((float) Math.PI * 2F)), 0.0F, 0.0F);
        }

        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // Pops the pose pushed above so these offsets do not carry into later draws.
        poseStack.m_85849_();
    }

    @Override
    protected void applyRotations(SnowPowderRibbonProjectile animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // Orientation is pushed onto the pose stack in m_7392_ before the model draws.
    }

    /**
    * Full sway in free flight. Once locked, the sway shrinks as the ribbon nears the target's centre,
    * reaching nothing at {@link #SWAY_FADE_NEAR} blocks.
    */
    private static float swayFade(SnowPowderRibbonProjectile entity) {
        LivingEntity target = entity.lockedTarget();
        if (target == null) {
            return 1.0F;
        }
        // Distance to the centre of the target's bounding box. Example: at 2.05 blocks the fade is
        // (2.05 - 0.8) / 2.5 = 0.5; below 0.8 it clamps to 0 and beyond 3.3 to 1.
        float dist = (float) Math.sqrt(entity.m_20238_(target.m_20191_().m_82399_()));
        return Mth.m_14036_((dist - SWAY_FADE_NEAR) / SWAY_FADE_SPAN, 0.0F, 1.0F);
    }

    private static ResourceLocation rl(String path) {
        // All three resources are looked up in the aylelrpgspells namespace.
        return new ResourceLocation("aylelrpgspells", path);
    }
}
