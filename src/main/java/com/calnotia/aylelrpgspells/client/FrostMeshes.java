/*
 * Builds the frost spell's meshes by hand and supplies small timing curves for animating them.
 * Callers pick a buffer with ice, light or translucent, then pass it with the current pose to a
 * shape helper. spike, crystal, billboard, flat, beam and quad each work out corner positions and
 * normals and send every corner through vertex, four calls per face, so each face is one quad and
 * two-sided shapes add a second, reversed quad. smooth, pulse, window and rand depend only on
 * their arguments, share no state, and return factors usable for alpha, size or placement.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Shared geometry and easing math for the frost spell visuals.
 *
 * <p>All shapes are written straight into a {@link VertexConsumer} as quads with
 * per-vertex colour, UV, light and normal. Most helpers emit both a front and a back
 * face so the shapes read from either side.
 */
@OnlyIn(Dist.CLIENT)
public final class FrostMeshes {

    // --- palette: ice body / beam (cool blue-white) ---------------------------------
    public static final float ICE_R = 0.55f, ICE_G = 0.88f, ICE_B = 1.00f;
    // --- whitened variant -----------------------------------------------------------
    public static final float ICE_W_R = 0.85f, ICE_W_G = 0.97f, ICE_W_B = 1.00f;

    /** Vanilla ice block texture. */
    public static final ResourceLocation ICE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/ice.png");
    /** Vanilla solid-white texture - for fills whose colour comes from the vertex colour. */
    public static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    /** Mod frost textures. */
    public static final ResourceLocation GLOW   = tex("frost_glow");
    public static final ResourceLocation CORE   = tex("frost_core");
    public static final ResourceLocation STAR   = tex("frost_star");
    public static final ResourceLocation FLAKE  = tex("frost_flake");
    public static final ResourceLocation MIST   = tex("frost_mist");
    public static final ResourceLocation MIST2  = tex("frost_mist2");
    public static final ResourceLocation FLOOR  = tex("frost_floor");
    public static final ResourceLocation RING   = tex("frost_ring");
    public static final ResourceLocation STREAK = tex("frost_streak");

    /**
     * Mod textures resolve under the aylelrpgspells namespace in textures/effect, so
     * tex("frost_glow") points at textures/effect/frost_glow.png.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/effect/" + name + ".png");
    }

    /** Packed full-bright light value. */
    public static final int FULL = 15728880;

    /**
     * Only static members exist, and the private constructor blocks instances.
     */
    private FrostMeshes() {}

    /** Translucent RenderType over the vanilla ice texture. */
    public static VertexConsumer ice(MultiBufferSource buffers) {
        // Calls the same RenderType factory as translucent, so ice(buffers) gives the same buffer
        // as translucent(buffers, ICE_TEXTURE).
        return buffers.m_6299_(RenderType.m_110473_(ICE_TEXTURE));
    }

    /** Buffer for glowing layers drawn with {@code texture}, tinted by vertex colour. */
    public static VertexConsumer light(MultiBufferSource buffers, ResourceLocation texture) {
        return buffers.m_6299_(RenderType.m_110488_(texture));
    }

    /** Translucent RenderType over {@code texture}. */
    public static VertexConsumer translucent(MultiBufferSource buffers, ResourceLocation texture) {
        return buffers.m_6299_(RenderType.m_110473_(texture));
    }

    // ==================================================================================
    // Ice Spike - a cone with `sides` faces: base ring of radius `radius` centred on
    // (bx,by,bz), tip at (bx,by,bz) + dir*height. Each side face gets its own slanted
    // normal so the spike looks faceted. The base is left open.
    // ==================================================================================
    public static void spike(VertexConsumer vc, PoseStack.Pose p, float bx, float by, float bz,
                             float radius, float height, float dx, float dy, float dz,
                             int sides, float rot, float r, float g, float b, float a, int light) {
        // A zero or negative height or radius leaves nothing to draw, so the spike is skipped
        // rather than emitting collapsed faces.
        if (height <= 0.0001f || radius <= 0.00001f) return;
        float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // A near-zero direction can't be divided by dl, so nothing is drawn. Otherwise d is scaled
        // to unit length, so the tip lands exactly height away from the base centre.
        if (dl < 1.0e-6f) return;
        dx /= dl; dy /= dl; dz /= dl;
        // basis u,v perpendicular to d
        float rx = Math.abs(dx) < 0.9f ? 1f : 0f;
        float rz = Math.abs(dx) < 0.9f ? 0f : 1f;
        // u is d crossed with the reference axis (its y of 0 drops out of the terms), scaled to
        // unit length. v = d × u is then already unit length and perpendicular to both, so u and v
        // span the plane of the base ring.
        float ux = dy * rz, uy = dz * rx - dx * rz, uz = -dy * rx;
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        float tx = bx + dx * height, ty = by + dy * height, tz = bz + dz * height;
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // The faces divide a full turn evenly, so with sides 6 each face covers 60 degrees, and
        // rot turns the whole ring. When sides is 0 or negative, the loop body never runs and
        // nothing is drawn.
        float step = 6.2831855f / sides;
        for (int k = 0; k < sides; k++) {
            float a0 = rot + step * k, a1 = rot + step * (k + 1);
            float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            // two neighbouring points on the base ring
            float x0 = bx + radius * (ux * c0 + vx * s0);
            float y0 = by + radius * (uy * c0 + vy * s0);
            float z0 = bz + radius * (uz * c0 + vz * s0);
            float x1 = bx + radius * (ux * c1 + vx * s1);
            float y1 = by + radius * (uy * c1 + vy * s1);
            float z1 = bz + radius * (uz * c1 + vz * s1);
            // side-face normal: cross of (b1 - b0) and (tip - b0)
            float e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0;
            float e2x = tx - x0, e2y = ty - y0, e2z = tz - z0;
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            // The tiny added term keeps the divide finite when a face is degenerate, for example
            // with the tip on the ring. Such a normal then stays near zero instead of becoming
            // NaN.
            float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz) + 1.0e-6f;
            nx /= nl; ny /= nl; nz /= nl;
            // Texture u walks across the faces. With sides 4, face 1 spans u 0.25 to 0.5 and its
            // tip sits at 0.375. v is 1 on the ring and 0 at the tip.
            float u0 = k / (float) sides, u1 = (k + 1) / (float) sides, um = (u0 + u1) * 0.5f;
            // side triangle b0, b1, tip
            vertex(vc, m, n, x0, y0, z0, r, g, b, a, u0, 1, light, nx, ny, nz);
            vertex(vc, m, n, x1, y1, z1, r, g, b, a, u1, 1, light, nx, ny, nz);
            vertex(vc, m, n, tx, ty, tz, r, g, b, a, um, 0, light, nx, ny, nz);
            vertex(vc, m, n, tx, ty, tz, r, g, b, a, um, 0, light, nx, ny, nz); // tip repeated to fill the quad
        }
    }

    /**
     * A crystal = two spikes base-to-base: a long one along the direction ({@code length*0.65})
     * and a short shard pointing back ({@code length*0.35}). {@code light} is the packed light.
     */
    public static void crystal(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                               float dx, float dy, float dz, float length, float radius, int sides,
                               float spin, float r, float g, float b, float a, int light) {
        float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        if (dl < 1.0e-6f) return;
        dx /= dl; dy /= dl; dz /= dl;
        // The shared base sits 0.35·length behind (x,y,z). With length 1, the long spike's tip
        // lands 0.3 ahead of (x,y,z) and the short one's 0.7 behind, so (x,y,z) is neither the
        // centre nor a tip. Both spikes use the same radius and sides.
        float bx = x - dx * length * 0.35f, by = y - dy * length * 0.35f, bz = z - dz * length * 0.35f;
        spike(vc, p, bx, by, bz, radius, length * 0.65f, dx, dy, dz, sides, spin, r, g, b, a, light);
        spike(vc, p, bx, by, bz, radius, length * 0.35f, -dx, -dy, -dz, sides, spin, r, g, b, a, light);
    }

    // ==================================================================================
    // Billboards - a camera-facing quad of edge `size` at (x,y,z), rotated in its plane
    // by `angle` radians, drawn from both sides at full brightness.
    // ==================================================================================
    public static void billboard(VertexConsumer vc, PoseStack pose, Quaternionf camera,
                                 float x, float y, float z, float size, float angle,
                                 float r, float g, float b) {
        // This overload draws with alpha 1.
        billboard(vc, pose, camera, x, y, z, size, angle, r, g, b, 1.0f);
    }

    public static void billboard(VertexConsumer vc, PoseStack pose, Quaternionf camera,
                                 float x, float y, float z, float size, float angle,
                                 float r, float g, float b, float a) {
        pose.m_85836_();
        // The corners are written relative to the pose set up from (x,y,z) and camera, so they lie
        // in a local plane at z = 0 with a fixed normal of 0,0,±1.
        pose.m_252880_(x, y, z);
        pose.m_252781_(camera);
        PoseStack.Pose p = pose.m_85850_();
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // h is half the edge, and ca and sa are the rotated half-edge terms, so each corner is
        // (±h,±h) turned by angle. With angle 0, ca = h and sa = 0, giving corners (-h,-h),
        // (h,-h), (h,h), (-h,h) with UVs (0,1), (1,1), (1,0), (0,0), so the texture stands
        // upright.
        float h = size * 0.5f;
        float ca = Mth.m_14089_(angle) * h;
        float sa = Mth.m_14031_(angle) * h;
        // front face
        vertex(vc, m, n, -ca + sa, -sa - ca, 0f, r, g, b, a, 0f, 1f, FULL, 0, 0, 1);
        vertex(vc, m, n, ca + sa, sa - ca, 0f, r, g, b, a, 1f, 1f, FULL, 0, 0, 1);
        vertex(vc, m, n, ca - sa, sa + ca, 0f, r, g, b, a, 1f, 0f, FULL, 0, 0, 1);
        vertex(vc, m, n, -ca - sa, -sa + ca, 0f, r, g, b, a, 0f, 0f, FULL, 0, 0, 1);
        // back face - reverse winding
        vertex(vc, m, n, -ca - sa, -sa + ca, 0f, r, g, b, a, 0f, 0f, FULL, 0, 0, -1);
        vertex(vc, m, n, ca - sa, sa + ca, 0f, r, g, b, a, 1f, 0f, FULL, 0, 0, -1);
        vertex(vc, m, n, ca + sa, sa - ca, 0f, r, g, b, a, 1f, 1f, FULL, 0, 0, -1);
        vertex(vc, m, n, -ca + sa, -sa - ca, 0f, r, g, b, a, 0f, 1f, FULL, 0, 0, -1);
        pose.m_85849_();
    }

    // ==================================================================================
    // Flat (ground-plane) quad - a horizontal square at height y, rotated about Y by
    // `angleDeg`, drawn facing +Y and -Y. `half` is the half-size in blocks.
    // ==================================================================================
    public static void flat(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                            float half, float angleDeg, float r, float g, float b) {
        // This overload draws with alpha 1.
        flat(vc, p, x, y, z, half, angleDeg, r, g, b, 1.0f);
    }

    public static void flat(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z,
                            float half, float angleDeg, float r, float g, float b, float a) {
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // corners in local XZ, rotated about Y by angleDeg, then lifted to y.
        float deg = angleDeg * 0.017453292f + 0.7853982f;
        float[] cx = new float[4], cz = new float[4];
        // Every corner sits rad away from (x, z), which is half scaled by Mth.f_13994_.
        float rad = half * Mth.f_13994_;
        for (int k = 0; k < 4; k++) {
            float ang = deg + k * 1.5707964f;
            cx[k] = x + Mth.m_14089_(ang) * rad;
            cz[k] = z + Mth.m_14031_(ang) * rad;
        }
        // The back loop visits corners 3 down to 0 but keeps each corner's own UV, so the texture
        // covers the same ground spots from above and below.
        float[] u = {0, 1, 1, 0}, v = {0, 0, 1, 1};
        for (int k = 0; k < 4; k++) vertex(vc, m, n, cx[k], y, cz[k], r, g, b, a, u[k], v[k], FULL, 0, 1, 0);
        // back face - reverse winding, -Y normal
        for (int k = 3; k >= 0; k--) vertex(vc, m, n, cx[k], y, cz[k], r, g, b, a, u[k], v[k], FULL, 0, -1, 0);
    }

    // ==================================================================================
    // Beam - a straight ribbon of `width` from (ax,ay,az) to (bx,by,bz). Its sideways
    // axis is perpendicular to both the beam and the offset from the beam's midpoint to
    // (ex,ey,ez), so that point decides which way the ribbon faces. Drawn from both sides.
    // ==================================================================================
    public static void beam(VertexConsumer vc, PoseStack.Pose p,
                            float ax, float ay, float az, float bx, float by, float bz,
                            float ex, float ey, float ez, float width,
                            float r, float g, float b) {
        // This overload draws with alpha 1.
        beam(vc, p, ax, ay, az, bx, by, bz, ex, ey, ez, width, r, g, b, 1.0f);
    }

    public static void beam(VertexConsumer vc, PoseStack.Pose p,
                            float ax, float ay, float az, float bx, float by, float bz,
                            float ex, float ey, float ez, float width,
                            float r, float g, float b, float a) {
        // The side axis s = d × (e − midpoint). Example: a = (0,0,0), b = (0,0,2), e = (0,1,1)
        // gives midpoint (0,0,1), v = (0,1,0) and s = (-2,0,0). The ribbon then lies flat in XZ,
        // facing the point above it.
        float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f, mz = (az + bz) * 0.5f;
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float vx = ex - mx, vy = ey - my, vz = ez - mz;
        // side axis = along x offset
        float sx = dy * vz - dz * vy;
        float sy = dz * vx - dx * vz;
        float sz = dx * vy - dy * vx;
        float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
        if (sl < 1.0e-6f) return; // offset point collinear with the beam - no side axis
        // k rescales s to length width/2, so the two edges end up width apart. In the example,
        // width 0.5 gives s = (-0.25,0,0), so the ribbon spans x −0.25 to 0.25.
        float k = width * 0.5f / sl;
        sx *= k; sy *= k; sz *= k;
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // front (+Y normal) and back (-Y normal) faces.
        vertex(vc, m, n, ax - sx, ay - sy, az - sz, r, g, b, a, 0f, 0f, FULL, 0, 1, 0);
        vertex(vc, m, n, ax + sx, ay + sy, az + sz, r, g, b, a, 1f, 0f, FULL, 0, 1, 0);
        vertex(vc, m, n, bx + sx, by + sy, bz + sz, r, g, b, a, 1f, 1f, FULL, 0, 1, 0);
        vertex(vc, m, n, bx - sx, by - sy, bz - sz, r, g, b, a, 0f, 1f, FULL, 0, 1, 0);
        vertex(vc, m, n, bx - sx, by - sy, bz - sz, r, g, b, a, 0f, 1f, FULL, 0, -1, 0);
        vertex(vc, m, n, bx + sx, by + sy, bz + sz, r, g, b, a, 1f, 1f, FULL, 0, -1, 0);
        vertex(vc, m, n, ax + sx, ay + sy, az + sz, r, g, b, a, 1f, 0f, FULL, 0, -1, 0);
        vertex(vc, m, n, ax - sx, ay - sy, az - sz, r, g, b, a, 0f, 0f, FULL, 0, -1, 0);
    }

    // ==================================================================================
    // Textured quad builder: 4 corners from `xyz` with UVs from `uv`, emitted with a
    // +Y normal and again reversed with a -Y normal.
    // ==================================================================================
    public static void quad(VertexConsumer vc, PoseStack.Pose p, float[] xyz, float[] uv,
                            float r, float g, float b, float a, int light) {
        // xyz is read as four x,y,z triples and uv as four u,v pairs. Arrays shorter than 12 and 8
        // entries throw ArrayIndexOutOfBoundsException partway through, after some vertices are
        // already written. The normal is ±Y whatever the corners' orientation.
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        // front
        for (int k = 0; k < 4; k++)
            vertex(vc, m, n, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2], r, g, b, a,
                    uv[k * 2], uv[k * 2 + 1], light, 0, 1, 0);
        // back (reverse)
        for (int k = 3; k >= 0; k--)
            vertex(vc, m, n, xyz[k * 3], xyz[k * 3 + 1], xyz[k * 3 + 2], r, g, b, a,
                    uv[k * 2], uv[k * 2 + 1], light, 0, -1, 0);
    }

    /** Writes one vertex: position, colour, UV, no overlay, light and normal. */
    public static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y, float z,
                              float r, float g, float b, float a, float u, float v,
                              int light, float nx, float ny, float nz) {
        // Every shape helper sends its corners through here, so a change to what gets written per
        // vertex affects all frost geometry. Every corner gets the same OverlayTexture value.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
          .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
          .m_252939_(n, nx, ny, nz).m_5752_();
    }

    // ==================================================================================
    // Small shared easing and noise helpers.
    // ==================================================================================

    /** Smoothstep ease, x clamped to 0..1. */
    public static float smooth(float x) {
        // Clamping first makes inputs outside 0..1 give flat 0 or 1. x 0.25 gives 0.0625 × 2.5 =
        // 0.15625, and x 0.5 gives exactly 0.5.
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    /** 0..1 “hit pulse”: an instant flash at {@code t0} that decays over {@code dur}. */
    public static float pulse(float t, float t0, float dur) {
        // x is the time since t0 as a fraction of dur, and outside 0..1 the pulse is 0. With t0 2,
        // dur 1 and t 2.5, x = 0.5 and the result is 0.25: a quadratic fall from 1 at t0 to 0 at
        // t0 + dur.
        float x = (t - t0) / dur;
        if (x < 0f || x > 1f) return 0f;
        return (1f - x) * (1f - x);
    }

    /** 0..1 trapezoid: fade in over {@code fadeIn}, hold, fade out over {@code fadeOut},
     *  active over [t0, t1]. */
    public static float window(float t, float t0, float t1, float fadeIn, float fadeOut) {
        // in and out are linear ramps measured from each end, and the smaller one, capped at 1,
        // wins. With t0 0, t1 10, fadeIn 2 and fadeOut 4: t 1 gives min(0.5, 2.25) = 0.5, t 5
        // gives 1, and t 8 gives 0.5. A zero fade gives a hard edge. If fadeIn + fadeOut exceeds
        // t1 − t0, the value never reaches 1.
        if (t < t0 || t > t1) return 0f;
        float in = fadeIn > 0f ? (t - t0) / fadeIn : 1f;
        float out = fadeOut > 0f ? (t1 - t) / fadeOut : 1f;
        return Math.min(1f, Math.min(in, out));
    }

    /** Deterministic 0..1 value from a seed, an index and a channel. */
    public static float rand(long seed, int index, int channel) {
        // Seed, index and channel are each multiplied by their own constant and summed, then
        // xor-shift and multiply steps mix the bits. The same three inputs always give the same
        // value, and a different channel gives an unrelated value for the same seed and index.
        long h = seed * 0x9E3779B97F4A7C15L + index * 0xC2B2AE3D27D4EB4FL + channel * 0x165667B19E3779F9L;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33;
        // The top 24 bits divided by 2^24 give a value in [0, 1) that never reaches 1.
        return (float) ((h >>> 40) / (double) (1 << 24));
    }
}
