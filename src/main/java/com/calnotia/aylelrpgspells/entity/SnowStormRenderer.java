/*
 * Draws the storm on the client so that it tracks its holder smoothly. The anonymous GeoModel
 * returns fixed geometry, texture and animation resources for every instance. m_5523_ culls by
 * distance alone. m_7392_ moves the pose from the storm's interpolated position to the holder's,
 * turns it to the holder's yaw and shifts it before calling the base renderer. applyRotations is
 * left empty so the base class never turns the model a second time.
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
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renders the storm model at the holder's interpolated position, turned to the holder's facing and
 * pushed forward so it sits in front of the caster.
 */
@OnlyIn(Dist.CLIENT)
public class SnowStormRenderer extends GeoEntityRenderer<SnowStormEntity> {

    /**
     * Shift along local z, applied after the yaw rotation in m_7392_.
     */
    private static final float BACK_BLOCKS = 2.5F;

    public SnowStormRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            private final ResourceLocation geo = rl("geo/snow_storm.geo.json");
            private final ResourceLocation tex = rl("textures/entity/snow_storm.png");
            private final ResourceLocation anim = rl("animations/snow_storm.animation.json");

            @Override
            public ResourceLocation getModelResource(SnowStormEntity entity) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(SnowStormEntity entity) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(SnowStormEntity entity) {
                return anim;
            }

            @Override
            public RenderType getRenderType(SnowStormEntity animatable, ResourceLocation texture) {
                return RenderType.m_110473_(texture);
            }
        });
        this.f_114477_ = 0.0F;
    }

    /** Render by distance only, ignoring the frustum, since the model extends far past the entity. */
    @Override
    public boolean m_5523_(SnowStormEntity entity, Frustum camera, double camX, double camY, double camZ) {
        // Squared distance against 96 squared, the same 96-block limit that SnowStormEntity uses.
        return entity.m_20275_(camX, camY, camZ) < 96.0 * 96.0;
    }

    @Override
    public void m_7392_(SnowStormEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Entity holder = entity.getOwnerEntity();
        float yaw = entity.m_146908_();
        // Pushed here and popped after the base render so the translation and rotation do not
        // carry over to later draws.
        poseStack.m_85836_();
        if (holder != null) {
            // Both positions are interpolated with the same partialTick and only their difference
            // is translated, so the model lands on the holder's smooth position even when the
            // storm's per-tick position lags.
            double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
            double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
            double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
            double hx = Mth.m_14139_(partialTick, holder.f_19854_, holder.m_20185_());
            double hy = Mth.m_14139_(partialTick, holder.f_19855_, holder.m_20186_());
            double hz = Mth.m_14139_(partialTick, holder.f_19856_, holder.m_20189_());
            poseStack.m_85837_(hx - x, hy - y, hz - z);
            // The holder's interpolated yaw replaces the storm's; without a holder, the storm's
            // own yaw is used and no translation happens.
            yaw = holder.m_5675_(partialTick);
        }
        // Turn the model to the holder's facing, then push it forward in front of the holder.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        poseStack.m_252880_(0.0F, 0.0F, BACK_BLOCKS);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    /** Orientation is applied in the render method instead. */
    @Override
    protected void applyRotations(SnowStormEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
    }

    /**
     * All three resources resolve under the aylelrpgspells namespace.
     */
    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }
}
