/*
 * Draws the water bubble projectile each frame as nested translucent spheres, orbiting droplets,
 * two spinning rings and two highlight dots, all built through WaterSpellMeshDrawer. The render
 * method picks a center offset, radius and wobble strength from the bubble's synced state, then
 * hands them to drawBubble, which works in a unit-sphere space scaled to that radius. Each
 * sub-part sits inside its own matched pair of pose-stack calls, so offsets and rotations never
 * leak between parts. State 2 draws nothing, and the prison state waits until the client knows the
 * prisoner.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.WaterSpellMeshDrawer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders {@link WaterBubbleProjectile}.
 * <p>
 * Free state: a small procedural bubble (stretched/wobbling sphere + orbiting droplets +
 * crossed churning water rings + two highlight sheens), bobbing at the entity's center.
 * Prison state: the bubble encloses the imprisoned target — following the creature's
 * interpolated center and growing from the small size to the creature's prison radius with
 * a short overshoot, with the creature trapped in the middle.
 */
@OnlyIn(Dist.CLIENT)
public class WaterBubbleRenderer extends EntityRenderer<WaterBubbleProjectile> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                    "textures/entity/water_spell_white.png");
    /**
     * Growth from free size to full prison size takes this many prison-age ticks; after that the
     * overshoot term is exactly 1.
     */
    private static final int FORMING_TICKS = 5;
    private static final int DROPLET_COUNT = 12;

    public WaterBubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(WaterBubbleProjectile bubble, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        // State 0 is the free bubble and state 2 is skipped entirely; any other value takes the
        // prison branch.
        byte state = bubble.getState();
        if (state == 2) return;
        // Adding partialTick to the tick count keeps the animation smooth between ticks, and
        // dividing by 20 turns ticks into seconds.
        float age = bubble.f_19797_ + partialTick;
        float t = age / 20.0F;

        poseStack.m_85836_();
        float radius;
        float waterIntensity;
        if (state == 0) {
            // The sine term bobs the bubble 0.075 above and below its half-height center, about
            // 1.4 cycles per second.
            poseStack.m_252880_(0.0F, bubble.m_20206_() / 2.0F + (float) Math.sin(t * 9.0F) * 0.075F, 0.0F);
            radius = 0.25F;
            waterIntensity = 0.6F;
        } else {
            LivingEntity prisoner = bubble.getClientPrisoner();
            if (prisoner == null) { poseStack.m_85849_(); return; } // not drawn until the prisoner syncs
            Vec3 prisonerPos = prisoner.m_20318_(partialTick)
                    .m_82520_(0.0, prisoner.m_20206_() / 2.0, 0.0);
            Vec3 bubblePos = bubble.m_20318_(partialTick);
            // The offset is the difference of two interpolated positions, so the bubble centers on
            // the prisoner even when the two entities drift apart on the client.
            poseStack.m_85837_(prisonerPos.f_82479_ - bubblePos.f_82479_,
                    prisonerPos.f_82480_ - bubblePos.f_82480_,
                    prisonerPos.f_82481_ - bubblePos.f_82481_);
            float full = WaterBubbleProjectile.prisonRadius(prisoner);
            float progress = Math.min(1.0F, bubble.getClientPrisonAge(partialTick) / FORMING_TICKS);
            float eased = 1.0F - (1.0F - progress) * (1.0F - progress) * (1.0F - progress); // ease-out
            float overshoot = progress < 1.0F ? 1.0F + 0.12F * (float) Math.sin(progress * Math.PI) : 1.0F;
            // At prison age 2.5 with full 1.25, progress is 0.5, eased is 0.875 and overshoot is
            // 1.12, so the radius is 1.125 × 1.12 ≈ 1.26. At progress 0 the radius is 0.25, and at
            // progress 1 it equals full.
            radius = (0.25F + (full - 0.25F) * eased) * overshoot;
            waterIntensity = 1.0F;
        }
        drawBubble(buffers.m_6299_(WaterSpellMeshDrawer.renderType()), poseStack, radius, t, waterIntensity);
        poseStack.m_85849_();
        super.m_7392_(bubble, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** One unit water sphere scaled to {@code radius}. */
    private static void drawBubble(com.mojang.blaze3d.vertex.VertexConsumer consumer, PoseStack poseStack, float radius, float t,
                                   float waterIntensity) {
        // Breathe and flatten use the same sine with opposite signs, so the sphere widens as it
        // squashes. The free-state strength of 0.6 limits this to 2.7%.
        float breathe = 1.0F + 0.045F * waterIntensity * (float) Math.sin(t * 6.0F);
        float flatten = 1.0F - 0.045F * waterIntensity * (float) Math.sin(t * 6.0F);
        float bulge = 1.0F + 0.03F * waterIntensity * (float) Math.cos(t * 5.0F);
        poseStack.m_85836_();
        poseStack.m_85841_(radius * breathe, radius * flatten, radius * bulge);

        // droplets orbiting and rising inside the bubble
        for (int i = 0; i < DROPLET_COUNT; i++) {
            // The 2.1-radian step spreads the twelve droplets around the bubble without
            // clustering.
            double angle = i * 2.1D;
            // i % 4 gives four orbit radii of 0.25, 0.38, 0.51 and 0.64.
            double orbit = 0.25D + (i % 4) * 0.13D;
            // Each droplet rises from -0.75 to 0.75, then wraps to the bottom. The i/12 phase
            // staggers the droplets so they don't rise in step.
            double cycle = (t * 0.35D + i / (double) DROPLET_COUNT) % 1.0D;
            poseStack.m_85836_();
            poseStack.m_85837_(Math.cos(angle + t) * orbit, -0.75D + cycle * 1.5D, Math.sin(angle + t) * orbit);
            WaterSpellMeshDrawer.smallSphere(consumer, poseStack, 0.06F + (i % 3) * 0.02F, 0xDFF8FF, 0.85F);
            poseStack.m_85849_();
        }

        // churning water rings in two crossed planes
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252961_(0.35F));
        poseStack.m_252781_(Axis.f_252403_.m_252961_(t * 1.6F));
        // The ring radius of 1.0 is in unit space, so after scaling it matches the bubble radius.
        WaterSpellMeshDrawer.ring(consumer, poseStack, 1.0F, 0.035F, 0x3FB4F0, 0.8F);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252961_(1.1F));
        poseStack.m_252781_(Axis.f_252436_.m_252961_(-t * 1.2F));
        WaterSpellMeshDrawer.ring(consumer, poseStack, 1.0F, 0.035F, 0x9FE8FF, 0.8F);
        poseStack.m_85849_();

        // water body + translucent outer shell
        WaterSpellMeshDrawer.sphere(consumer, poseStack, 1.0F, 1.0F, 1.0F, 0x7FD4FF, 0.22F);
        WaterSpellMeshDrawer.sphere(consumer, poseStack, 1.04F, 1.04F, 1.04F, 0x9FE8FF, 0.14F);

        // two highlight sheens
        poseStack.m_85836_();
        poseStack.m_252880_(-0.42F, 0.55F, 0.62F);
        WaterSpellMeshDrawer.smallSphere(consumer, poseStack, 0.14F, 0xF2FFFF, 0.9F);
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_252880_(-0.60F, 0.32F, 0.68F);
        WaterSpellMeshDrawer.smallSphere(consumer, poseStack, 0.06F, 0xF2FFFF, 0.8F);
        poseStack.m_85849_();
        // This call closes the scale transform opened before the droplets.
        poseStack.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(WaterBubbleProjectile bubble) {
        return TEXTURE;
    }
}
