/*
 * Draws the flurry's lash each frame from the caster's hand as a curved strip, using the entity's
 * synced timing and the static shape helpers on WhipFlurryEntity. Strike and local tick come from
 * the age plus partialTick, so the lash moves smoothly between server ticks. Each frame traces
 * STEPS + 1 world-space points into AdventurerWhipRenderer, asks it to resample, and then has it
 * emit the textured strip.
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the whip flurry's lash as a curved arc traced from the caster's hand: it unfurls, sweeps
 * across the fan (alternating direction and tip height per swing) and retracts before the next swing.
 * The strip itself is built and drawn through {@link AdventurerWhipRenderer}.
 */
@OnlyIn(Dist.CLIENT)
public class WhipFlurryRenderer extends EntityRenderer<WhipFlurryEntity> {

    /** Lash arc resolution. */
    private static final int STEPS = 32;
    /** Peak angle, in radians, by which the lash near the hand trails the tip mid-sweep. */
    private static final double MAX_LAG = 0.7D;
    /** Height of the lash's upward bow at full extension, in blocks. */
    private static final double ARC = 0.25D;

    public WhipFlurryRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F; // no shadow
    }

    @Override
    public ResourceLocation m_5478_(WhipFlurryEntity entity) {
        return AdventurerWhipRenderer.TEXTURE;
    }

    @Override
    public void m_7392_(WhipFlurryEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        // When the caster isn't loaded on this client no lash is drawn, though the base render
        // still runs.
        Entity caster = entity.m_9236_().m_6815_(entity.getOwnerEntityId());
        if (caster != null) {
            drawLash(entity, caster, partialTick, poseStack, buffers, packedLight);
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    private void drawLash(WhipFlurryEntity entity, Entity caster, float partialTick, PoseStack poseStack,
                          MultiBufferSource buffers, int packedLight) {
        // Adds partialTick to the same one-tick-shifted age the entity uses; the max keeps the
        // very first frame from going negative.
        float age = Math.max(0.0F, entity.f_19797_ - 1 + partialTick);
        int interval = entity.getInterval();
        int strike = (int) (age / interval);
        if (strike >= entity.getStrikes()) {
            return;
        }
        float local = age - strike * interval;
        float extend = WhipFlurryEntity.lashExtend(local, interval);
        // Below 2 percent extension the lash is treated as fully retracted, which skips the first
        // instant of each windup and the end of each retraction.
        if (extend <= 0.02F) {
            return; // fully retracted — nothing to draw
        }
        double tipAngle = WhipFlurryEntity.lashAngle(strike, local, entity.getHalfAngle());
        // The lag takes the sweep's sign, so near-hand points always trail behind the tip:
        // mid-sweep on strike 0 the hand end sits 0.7 rad short of the tip angle.
        double lag = MAX_LAG * WhipFlurryEntity.lashLag(local) * WhipFlurryEntity.sweepSign(strike);
        Vec3 forward = WhipFlurryEntity.aimDirection(caster, entity.getLockedEntity(), partialTick);
        Vec3 right = WhipFlurryEntity.aimRight(forward, caster.m_5675_(partialTick));
        Vec3 hand = AdventurerWhipRenderer.handPosition(caster, partialTick);
        // The lash length scales with extend: range 5 at half extension reaches 2.5 blocks.
        double length = entity.getRange() * extend;
        // The tip's target height uses the same per-strike offset and 0.15 drop as the client tip
        // particles, but measured from the hand instead of the eye.
        double tipY = hand.f_82480_ + WhipFlurryEntity.strikeHeight(strike) - 0.15D;

        AdventurerWhipRenderer.beginTrace();
        for (int i = 0; i <= STEPS; i++) {
            double fraction = i / (double) STEPS;
            // Points nearer the hand trail the tip's angle by up to the current lag
            double angle = tipAngle - lag * (1.0D - fraction);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double dx = forward.f_82479_ * cos + right.f_82479_ * sin;
            double dy = forward.f_82480_ * cos;
            double dz = forward.f_82481_ * cos + right.f_82481_ * sin;
            double reach = length * fraction;
            // Height follows the aim's pitch, blends linearly from the hand to tipY, and adds a
            // sine bow that peaks at mid-length: 0.25 blocks at full extension, 0.125 at half.
            double y = hand.f_82480_ + dy * reach
                    + (tipY - hand.f_82480_) * fraction
                    + ARC * extend * Math.sin(Math.PI * fraction);
            // World-space point along the lash
            AdventurerWhipRenderer.add(hand.f_82479_ + dx * reach, y, hand.f_82481_ + dz * reach);
        }
        // When resample reports false, nothing is drawn this frame.
        if (!AdventurerWhipRenderer.resample()) {
            return;
        }

        // The traced points are in world space, so the entity's interpolated position is passed to
        // drawWhip together with the current pose and normal matrices.
        Vec3 origin = entity.m_20318_(partialTick);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(AdventurerWhipRenderer.TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        AdventurerWhipRenderer.drawWhip(consumer, pose, normal, origin, packedLight);
    }
}
