/*
 * Draws the whip on the client as one ribbon: a straight lead from the caster's hand to the ring's
 * leading point, then an arc trailing behind it. Both scale with the entity's deploy factor.
 * Geometry comes from the entity's static functions at the same age, so the ribbon matches the tip
 * particles. Points go into AdventurerWhipRenderer's shared trace, which is resampled and then
 * drawn.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The Whirlwind Whip ring: a straight lead from the caster's hand into an arc
 * swept around them, sized by the whip's deploy factor. Traced and drawn with
 * {@link AdventurerWhipRenderer}'s rig and ribbon.
 */
@OnlyIn(Dist.CLIENT)
public class WhirlwindWhipRenderer extends EntityRenderer<WhirlwindWhipEntity> {

    /** Fraction of a full turn the arc covers when fully deployed. */
    private static final double ARC_TURNS = 0.85;
    /**
     * With the hand point and 12 lead steps, each frame traces 77 points before resampling.
     */
    private static final int ARC_STEPS = 64;

    /**
     * Reused per frame for each ringPoint result.
     */
    private final double[] point = new double[3];

    public WhirlwindWhipRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(WhirlwindWhipEntity entity) {
        return AdventurerWhipRenderer.TEXTURE;
    }

    @Override
    public void m_7392_(WhirlwindWhipEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Entity caster = entity.m_9236_().m_6815_(entity.getOwnerEntityId());
        if (caster != null) {
            // partialTick smooths motion between ticks, and the minus one matches the server's
            // age; the result is clamped so it never goes below 0.
            float age = Math.max(0.0F, entity.f_19797_ - 1 + partialTick);
            float open = WhirlwindWhipEntity.deploy(age, entity.getSpinTicks());
            // Nothing is drawn before deployment starts or once retraction is done.
            if (open > 0.0F) {
                drawRing(entity, caster, age, open, partialTick, poseStack, buffers, packedLight);
            }
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    private void drawRing(WhirlwindWhipEntity entity, Entity caster, float age, float open,
                          float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                          int packedLight) {
        net.minecraft.world.phys.Vec3 feet = caster.m_20318_(partialTick);
        net.minecraft.world.phys.Vec3 hand = AdventurerWhipRenderer.handPosition(caster, partialTick);
        // The radius grows and shrinks with the deploy factor.
        double radius = entity.getRadius() * open;
        double phi = WhirlwindWhipEntity.spinAngle(age);
        double tilt = WhirlwindWhipEntity.precession(age);

        // Arm: hand -> straight into the arc's leading end; then the arc
        // itself, trailing behind it.
        double arc = ARC_TURNS * 2.0 * Math.PI * open;
        AdventurerWhipRenderer.beginTrace();
        WhirlwindWhipEntity.ringPoint(feet.f_82479_, feet.f_82480_, feet.f_82481_, radius, phi, tilt, this.point);
        AdventurerWhipRenderer.add(hand.f_82479_, hand.f_82480_, hand.f_82481_);
        // The lead is 12 evenly spaced points from the hand to the leading point.
        for (int i = 1; i <= 12; i++) {
            double f = i / 12.0;
            AdventurerWhipRenderer.add(
                    hand.f_82479_ + (this.point[0] - hand.f_82479_) * f,
                    hand.f_82480_ + (this.point[1] - hand.f_82480_) * f,
                    hand.f_82481_ + (this.point[2] - hand.f_82481_) * f);
        }
        for (int k = 1; k <= ARC_STEPS; k++) {
            WhirlwindWhipEntity.ringPoint(feet.f_82479_, feet.f_82480_, feet.f_82481_,
                    radius, phi - arc * k / ARC_STEPS, tilt, this.point);
            AdventurerWhipRenderer.add(this.point[0], this.point[1], this.point[2]);
        }
        // When resampling reports false, nothing is drawn this frame.
        if (!AdventurerWhipRenderer.resample()) {
            return;
        }

        // The entity's interpolated position is handed to drawWhip along with the current pose and
        // normal matrices.
        net.minecraft.world.phys.Vec3 origin = entity.m_20318_(partialTick);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(AdventurerWhipRenderer.TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        AdventurerWhipRenderer.drawWhip(consumer, pose, normal, origin, packedLight);
    }
}
