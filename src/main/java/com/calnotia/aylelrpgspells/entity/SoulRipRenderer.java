/*
 * Draws the Soul Rip grab on the client from synced state alone. render finds the caster and
 * target by id and computes the copy's position, size and alpha, either along an eased path from
 * the target to the hand or over the END_TICKS fade after a state change. It adds sway and draws
 * relative to the entity's interpolated position. renderCopy reuses the target's own living model
 * and texture, tinted, and renderVeil draws smoke when no such model exists. clientTick, driven
 * from the entity's client tick, emits smoke puffs along the same eased path every other tick.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.SoulSmokeRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Soul Rip grab: a soul-blue copy of the victim that travels from the target to the
 * caster's hand, shrinking as it goes. When absorbed it fades out at the hand; when it escapes it
 * recedes back toward the target while fading. If the victim can't be copied, a smoke veil is drawn
 * instead.
 */
public class SoulRipRenderer extends EntityRenderer<SoulRipEntity> {

	private static final ResourceLocation HALO_TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"aylelrpgspells", "textures/entity/soul_rip_halo.png");

	/**
	 * Tint applied to the copy; renderCopy repeats these values as literals.
	 */
	private static final float SOUL_R = 0.42F;
	private static final float SOUL_G = 0.86F;
	private static final float SOUL_B = 1.0F;
	private static final int FULL_BRIGHT = 0xF000F0;

	/** Size of the copy at the hand, as a fraction of its full size on the target. */
	private static final float HAND_SCALE = 0.30F;

	public SoulRipRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.0F;
	}

	@Override
	public boolean m_5523_(SoulRipEntity entity, Frustum frustum, double x, double y, double z) {
		// Never culled, because the copy is drawn at a computed point away from the entity's own
		// position.
		return true;
	}

	@Override
	public void m_7392_(SoulRipEntity soul, float yaw, float partialTick, PoseStack poseStack,
			MultiBufferSource buffers, int packedLight) {
		LivingEntity caster = soul.getClientCaster();
		if (caster == null) return;
		LivingEntity target = soul.getClientTarget();
		// Fractional age used for every motion, pulse and fade below.
		float age = soul.f_19797_ + partialTick;

		int travel = soul.getTravelTicks();
		Vec3 from = soul.getClientTargetCenter(partialTick);
		Vec3 hand = SoulRipEntity.handPosition(caster, partialTick);

		// Travel progress (0 at the target, 1 at the hand), size and overall alpha.
		float t;
		Vec3 at;
		float scale;
		float alpha = 0.6F;
		byte state = soul.getState();
		if (state == SoulRipEntity.STATE_TRAVEL) {
			// Eased progress, so the copy starts slowly and speeds up toward the hand, unlike the
			// linear server position.
			float p = Mth.m_14036_(age / travel, 0.0F, 1.0F);
			t = ease(p);
			at = from.m_165921_(hand, t);
			scale = Mth.m_14179_(t, 1.0F, HAND_SCALE);
		} else {
			// Both end states fade over the same window after the state change.
			float from2 = ease(Mth.m_14036_((float) soul.getStateTick() / travel, 0.0F, 1.0F));
			// Example: state tick 20 and age 24 give post 0.5 and fade 0.5.
			float post = Mth.m_14036_((age - soul.getStateTick()) / (float) SoulRipEntity.END_TICKS, 0.0F, 1.0F);
			float fade = 1.0F - post;
			if (state == SoulRipEntity.STATE_ABSORBED) {
				// Held at the hand, shrinking away.
				t = 1.0F;
				at = hand;
				scale = HAND_SCALE * fade;
			} else {
				// Slides back from where it stopped toward the target.
				t = from2 * fade;
				at = from.m_165921_(hand, t);
				scale = Mth.m_14179_(t, 1.0F, HAND_SCALE);
			}
			alpha *= fade;
		}
		// Nothing is drawn once the copy is practically invisible.
		if (scale <= 0.01F || alpha <= 0.01F) return;
		// Alpha pulses between 70 and 100 percent of its faded value.
		alpha *= 0.85F + 0.15F * Mth.m_14031_(age * 0.45F);

		// Sideways sway and bob, calming down as the soul nears the hand.
		float nearness = 1.0F - t * 0.6F;
		Vec3 toHand = hand.m_82546_(at);
		// Yaw in degrees toward the hand, also used to orient the copy.
		float facing = (float) Math.toDegrees(Math.atan2(-toHand.f_82479_, toHand.f_82481_));
		double side = Mth.m_14031_(age * 0.9F) * 0.12D * nearness;
		float faceRad = facing * 0.017453292F;
		// The sideways offset is perpendicular to the facing, so the copy sways across its path
		// instead of along it.
		at = at.m_82520_(Mth.m_14089_(faceRad) * side, Mth.m_14031_(age * 0.6F) * 0.05D * nearness,
				Mth.m_14031_(faceRad) * side);

		double ex = Mth.m_14139_(partialTick, soul.f_19854_, soul.m_20185_());
		double ey = Mth.m_14139_(partialTick, soul.f_19855_, soul.m_20186_());
		double ez = Mth.m_14139_(partialTick, soul.f_19856_, soul.m_20189_());
		poseStack.m_85836_();
		// The pose stack origin is the entity's interpolated position, so the computed point is
		// applied as an offset from it.
		poseStack.m_85837_(at.f_82479_ - ex, at.f_82480_ - ey, at.f_82481_ - ez);
		if (!renderCopy(target, poseStack, buffers, age, facing, nearness, scale, alpha)) {
			// No entity to copy - draw a plain veil instead.
			renderVeil(poseStack, buffers, age, scale);
		}
		poseStack.m_85849_();

		super.m_7392_(soul, yaw, partialTick, poseStack, buffers, packedLight);
	}

	/**
	 * Draws the victim's own model tinted soul-blue and scaled down to the grab size, driven with a
	 * struggling sway, plus a faint enlarged halo pass.
	 *
	 * @param facing direction from this position to the hand, in degrees
	 * @param lift sway strength: 1 at the target, falling to 0.4 at the hand
	 * @return false if the victim has no renderable model, so the caller can fall back to a veil.
	 */
	private boolean renderCopy(LivingEntity target, PoseStack poseStack, MultiBufferSource buffers,
			float age, float facing, float lift, float scale, float alpha) {
		if (target == null) return false;
		// Only entities drawn by a living renderer can be copied; anything else falls back to the
		// veil.
		EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(target);
		if (!(renderer instanceof LivingEntityRenderer mobRenderer)) return false;
		EntityModel model = mobRenderer.m_7200_();
		ResourceLocation texture = mobRenderer.m_5478_(target);
		if (model == null || texture == null) return false;

		// Neutral pose, then drive a struggling limb swing.
		float limbSwing = age * 0.7F;
		float limbAmount = 0.9F * lift + 0.15F;
		// Shared model fields are reset before posing, because this model instance also draws the
		// real target.
		model.f_102608_ = 0.0F;
		model.f_102609_ = false;
		model.f_102610_ = target.m_6162_();
		model.m_6839_(target, limbSwing, limbAmount, 0.0F);
		model.m_6973_(target, limbSwing, limbAmount, age, 0.0F, -20.0F * lift);

		float height = target.m_20206_();
		poseStack.m_85836_();
		// Turns the copy to face the hand before the struggle tilt.
		poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - facing));
		// Struggle roll/pitch, weakening as the copy nears the hand.
		poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(age * 0.8F) * 14.0F * lift));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(-18.0F * lift));
		// Shrink to the grab size and center the body on this point.
		poseStack.m_85841_(scale, scale, scale);
		poseStack.m_252880_(0.0F, -height * 0.5F, 0.0F);
		// Model space, set up the same way vanilla living renderers do.
		poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
		poseStack.m_252880_(0.0F, -1.501F, 0.0F);
		float r = 0.42F, g = 0.86F, b = 1.0F;
		VertexConsumer copy = buffers.m_6299_(RenderType.m_234338_(texture));
		model.m_7695_(poseStack, copy, FULL_BRIGHT, OverlayTexture.f_118083_, r, g, b, alpha);
		// Slightly enlarged second pass with the halo texture for a faint rim.
		poseStack.m_252880_(0.0F, 1.501F, 0.0F);
		poseStack.m_85841_(1.07F, 1.04F, 1.07F);
		poseStack.m_252880_(0.0F, -1.501F, 0.0F);
		VertexConsumer halo = buffers.m_6299_(RenderType.m_234338_(HALO_TEXTURE));
		model.m_7695_(poseStack, halo, FULL_BRIGHT, OverlayTexture.f_118083_,
				0.294F, 0.774F, b, alpha * 0.35F);
		poseStack.m_85849_();
		return true;
	}

	private void renderVeil(PoseStack poseStack, MultiBufferSource buffers, float age, float scale) {
		poseStack.m_85836_();
		// Size never drops below 0.88 (2.2 times 0.4), so the veil stays visible near the hand.
		float size = 2.2F * Math.max(0.4F, scale);
		poseStack.m_85841_(size, size, size);
		PoseStack.Pose pose = poseStack.m_85850_();
		Matrix4f m = pose.m_252922_();
		Matrix3f n = pose.m_252943_();
		VertexConsumer vc = buffers.m_6299_(SoulSmokeRenderer.RENDER_TYPE);
		SoulSmokeRenderer.aura(vc, m, n, Vec3.f_82478_, age, 0);
		// Second aura raised and phase-shifted so the two layers don't move in step.
		SoulSmokeRenderer.aura(vc, m, n, new Vec3(0.0D, 0.12D, 0.0D), age + 17.0F, 3);
		poseStack.m_85849_();
	}

	/** Blend of smoothstep and a quadratic ease-in. */
	private static float ease(float t) {
		// Maps 0 to 0 and 1 to 1; ease(0.5) = 0.175 + 0.1625 = 0.3375, so motion lags early and
		// catches up late.
		return t * t * (3.0F - 2.0F * t) * 0.35F + t * t * 0.65F;
	}

	/** Client tick: soul smoke puffs around the travelling copy. */
	public static void clientTick(SoulRipEntity soul) {
		// Puffs only while travelling, on even ticks.
		if (soul.getState() != SoulRipEntity.STATE_TRAVEL || soul.f_19797_ % 2 != 0) return;
		if (!(soul.m_9236_() instanceof ClientLevel level)) return;
		LivingEntity target = soul.getClientTarget();
		LivingEntity caster = soul.getClientCaster();
		if (target == null || caster == null) return;

		float p = ease(Mth.m_14036_((float) soul.f_19797_ / soul.getTravelTicks(), 0.0F, 1.0F));
		Vec3 from = soul.getClientTargetCenter(1.0F);
		Vec3 hand = SoulRipEntity.handPosition(caster, 1.0F);
		Vec3 at = from.m_165921_(hand, p);
		// Scatter the puff over the copy's current body size.
		float bodyScale = Mth.m_14179_(p, 1.0F, HAND_SCALE);
		// The scatter box shrinks with the copy, so puffs stay within its drawn body.
		double hw = target.m_20205_() * 0.4D * bodyScale;
		double hh = target.m_20206_() * 0.5D * bodyScale;
		SoulSmokeRenderer.addPuff(level,
				at.f_82479_ + (level.f_46441_.m_188500_() - 0.5D) * 2.0D * hw,
				at.f_82480_ + (level.f_46441_.m_188500_() - 0.5D) * 2.0D * hh,
				at.f_82481_ + (level.f_46441_.m_188500_() - 0.5D) * 2.0D * hw,
				0.0D, 0.012D, 0.0D, 0.5F, false);
	}

	@Override
	public ResourceLocation m_5478_(SoulRipEntity entity) {
		// The halo texture is returned here as well.
		return HALO_TEXTURE;
	}
}
