/*
 * Draws a turret bolt as an unlit violet streak laid backward along its motion: a wide dim sheath
 * and a thin bright lilac core, each as crossed double-sided quads so it reads from any angle. The
 * streak grows over the bolt's first ticks so it never pokes back into the muzzle.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Carreau de tourelle : traînée violette le long du mouvement.
 */
@OnlyIn(Dist.CLIENT)
public class MachitexchTurretBoltRenderer extends EntityRenderer<MachitexchTurretBoltProjectile> {

    /** Streak length in blocks once fully grown. */
    private static final float LENGTH = 0.7f;
    /** Ticks for the streak to reach full length. */
    private static final float GROW_TICKS = 2f;

    public MachitexchTurretBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0f;
    }

    @Override
    public void m_7392_(MachitexchTurretBoltProjectile bolt, float entityYaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Vec3 motion = bolt.m_20184_();
        if (motion.m_82556_() < 1.0E-6) {
            motion = new Vec3(0, 0, 1);
        }
        Vec3 dir = motion.m_82541_();
        float grow = Math.min(1f, (bolt.f_19797_ + partialTicks) / GROW_TICKS);
        float len = LENGTH * grow;
        float cy = bolt.m_20206_() / 2f;
        // Head at the centre, tail behind it along the flight direction.
        float hx = 0f, hy = cy, hz = 0f;
        float tx = (float) -dir.f_82479_ * len, ty = cy - (float) dir.f_82480_ * len, tz = (float) -dir.f_82481_ * len;

        // Side axes perpendicular to the flight: one horizontal, one roughly up.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 up = side.m_82537_(dir);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        // Sheath, then core.
        streak(vc, m, hx, hy, hz, tx, ty, tz, side, up, 0.09f, 0.40f, 0.18f, 0.65f);
        streak(vc, m, hx, hy, hz, tx, ty, tz, side, up, 0.035f, 0.90f, 0.75f, 1.0f);

        super.m_7392_(bolt, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    private static void streak(VertexConsumer vc, Matrix4f m, float hx, float hy, float hz,
                               float tx, float ty, float tz, Vec3 side, Vec3 up, float w,
                               float r, float g, float b) {
        quad(vc, m, hx, hy, hz, tx, ty, tz, (float) side.f_82479_ * w, (float) side.f_82480_ * w,
                (float) side.f_82481_ * w, r, g, b);
        quad(vc, m, hx, hy, hz, tx, ty, tz, (float) up.f_82479_ * w, (float) up.f_82480_ * w,
                (float) up.f_82481_ * w, r, g, b);
    }

    /** A quad from head to tail, offset ±(ox, oy, oz), the tail tapering to a point. */
    private static void quad(VertexConsumer vc, Matrix4f m, float hx, float hy, float hz,
                             float tx, float ty, float tz, float ox, float oy, float oz,
                             float r, float g, float b) {
        vertex(vc, m, hx - ox, hy - oy, hz - oz, r, g, b);
        vertex(vc, m, tx, ty, tz, r, g, b);
        vertex(vc, m, tx, ty, tz, r, g, b);
        vertex(vc, m, hx + ox, hy + oy, hz + oz, r, g, b);
        // Back face.
        vertex(vc, m, hx + ox, hy + oy, hz + oz, r, g, b);
        vertex(vc, m, tx, ty, tz, r, g, b);
        vertex(vc, m, tx, ty, tz, r, g, b);
        vertex(vc, m, hx - ox, hy - oy, hz - oz, r, g, b);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                               float r, float g, float b) {
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, 1.0f).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(MachitexchTurretBoltProjectile bolt) {
        return InventoryMenu.f_39692_;
    }
}
