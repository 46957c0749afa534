/*
 * Draws the rift every frame from its interpolated age. openness() sets the size, shape() builds a
 * ragged outline in the wall plane, drawCore() fills it with a textured void disc, and drawEdge()
 * traces it with glowing ribbons. A brief growing ring marks the opening, and a final rift also
 * gets a ground seal of rings, orbiting flat glyphs and a shockwave. All geometry is offsets from
 * the pose origin, built from ribbon() strips, and it depends only on the entity's synced values
 * and age.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

@OnlyIn(Dist.CLIENT)
public class ManaRiftRenderer extends EntityRenderer<ManaRiftEntity> {

    public static final ResourceLocation VOID_TEX =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/effect/mana_rift_void.png");
    public static final ResourceLocation RUNES_TEX =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/effect/mana_runes.png");

    /* Number of glyph cells laid side by side in the rune texture. */
    public static final int RUNE_COUNT = 16;

    /* Arcane palette (RGB): cyan / pale-cyan / ice / deep. */
    public static final float[] CYAN = {0.43F, 0.86F, 1.0F};
    public static final float[] PALE = {0.80F, 0.97F, 1.0F};
    public static final float[] ICE = {0.62F, 0.95F, 1.0F};
    public static final float[] DEEP = {0.12F, 0.45F, 0.90F};

    /**
     * shape(), drawCore() and drawEdge() all assume outline arrays of exactly this length.
     */
    private static final int POINTS = 36;

    public ManaRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean m_5523_(ManaRiftEntity rift, Frustum frustum, double camX, double camY, double camZ) {
        // Culling ignores the frustum. Only the squared camera distance counts, matching the
        // entity's 96-block limit.
        return rift.m_20275_(camX, camY, camZ) < 96.0D * 96.0D;
    }

    @Override
    public void m_7392_(ManaRiftEntity rift, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Adding the partial tick makes openness and every animation move smoothly between ticks.
        float age = rift.f_19797_ + partialTick;
        float k = rift.openness(age);

        if (k > 0.02F) {
            Vec3 side = rift.widthAxis();
            // The outline is computed once per frame and shared by the disc and the edge, so the
            // two line up. The ground seal below is gated separately from openness.
            Vec3[] pts = shape(side, k, age, rift.getSeed());

            /* The void disc fills the aperture. */
            drawCore(poseStack, buffers, pts, age, Math.min(0.95F, k * 1.6F));

            /* Frame: a blazing cyan rim, an ice outer edge, and ragged spark-threads. */
            drawEdge(poseStack, buffers, pts, side, k, rift.getSeed());

            /* The opening flash (first 6 ticks). */
            if (age < 6.0F) {
                // kk falls from 1 to 0 over six ticks. The ring in the wall plane grows from
                // radius 0.30 to 1.70 while fading; age 3 gives radius 1.0 and strength 0.4.
                float kk = 1.0F - age / 6.0F;
                ring(poseStack, buffers, Vec3.f_82478_, 0.30D + 1.4D * (1.0D - kk),
                        side, new Vec3(0, 1, 0), ICE, kk * 0.8F, 0.03F, 48);
            }
        }

        /* Final rift: a seal on the ground below fades in, holds, and fades. */
        if (rift.isFinal()) {
            // kc ramps up over ticks 0 to 3, holds at 1 until tick 16 and reaches 0 at tick 28;
            // age 22 gives 0.5. It does not depend on openness.
            float kc = Mth.m_14036_(age / 3.0F, 0.0F, 1.0F)
                    * (1.0F - Mth.m_14036_((age - 16.0F) / 12.0F, 0.0F, 1.0F));
            if (kc > 0.02F) {
                // The seal plane sits 1.1 below the center, the height of the entity's particle
                // burst. It is spanned by x and z, so it lies flat.
                Vec3 base = new Vec3(0.0D, -1.1D, 0.0D);
                Vec3 ex = new Vec3(1, 0, 0);
                Vec3 ez = new Vec3(0, 0, 1);
                ring(poseStack, buffers, base, 1.3D, ex, ez, CYAN, kc * 0.8F, 0.035F, 64);
                ring(poseStack, buffers, base, 1.0D, ex, ez, DEEP, kc * 0.6F, 0.025F, 64);
                // Glyphs sit at 45° steps on radius 1.15, between the 1.0 and 1.3 rings. They
                // orbit 1.5 radians per 20 ticks and are lifted 0.02 above the rings. Index i
                // picks glyph cells 0 to 7.
                float t = age / 20.0F;
                for (int i = 0; i < 8; i++) {
                    double a = i / 8.0D * Math.PI * 2.0D + t * 1.5D;
                    Vec3 p = base.m_82520_(Math.cos(a) * 1.15D, 0.02D, Math.sin(a) * 1.15D);
                    flatRune(poseStack, buffers, p, (float) a, 0.28F, i, CYAN, kc * 0.9F);
                }
                /* Expanding shockwave ring over the first 14 ticks. */
                float kw = 1.0F - Mth.m_14036_(age / 14.0F, 0.0F, 1.0F);
                // kw falls from 1 to 0 over 14 ticks, so the shockwave grows from radius 0.3 to
                // 3.3; age 7 gives 1.8.
                if (kw > 0.0F) {
                    ring(poseStack, buffers, base, 0.3D + 3.0D * (1.0D - kw),
                            ex, ez, PALE, kw * 0.9F, 0.04F, 80);
                }
            }
        }

        super.m_7392_(rift, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /* Ragged wall-plane outline: an oval roughened by animated noise so the rift reads as a
     * tear rather than a clean shape. */
    private static Vec3[] shape(Vec3 side, float k, float age, int seed) {
        Vec3[] pts = new Vec3[POINTS];
        float t = age / 20.0F;
        for (int i = 0; i < POINTS; i++) {
            double a = i / (double) POINTS * Math.PI * 2.0D;
            // jag is two sines between 0.76 and 1.24. The seven-lobe term scrolls with time, and
            // the seed shifts both phases. Height scales by 0.35 + 0.65k but width by k, so the
            // rift opens from a vertical slit: at k = 0.5 the half-extents are about 0.84 high and
            // 0.31 across.
            double jag = 1.0D + 0.16D * Math.sin(a * 7.0D + seed * 3 + t * 25.0F)
                    + 0.08D * Math.sin(a * 13.0D + seed);
            double up = Math.sin(a) * ManaRiftEntity.HEIGHT / 2.0D * (0.35D + 0.65D * k) * jag;
            double across = Math.cos(a) * ManaRiftEntity.WIDTH / 2.0D * k * jag;
            pts[i] = side.m_82490_(across).m_82520_(0.0D, up, 0.0D);
        }
        return pts;
    }

    /* The void: a flat triangle-fan disc over the aperture, its UVs slowly rotating. */
    private static void drawCore(PoseStack poseStack, MultiBufferSource buffers, Vec3[] pts, float age, float alpha) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(VOID_TEX));
        Matrix4f m = poseStack.m_85850_().m_252922_();
        Matrix3f n = poseStack.m_85850_().m_252943_();
        // UVs turn 0.02 radians per tick around the texture center while the geometry stays still.
        float spin = age * 0.02F;
        for (int i = 0; i < POINTS; i++) {
            // j wraps to 0 on the last segment, so the fan closes.
            int j = (i + 1) % POINTS;
            double a0 = i / (double) POINTS * Math.PI * 2.0D + spin;
            double a1 = j / (double) POINTS * Math.PI * 2.0D + spin;
            /* Perimeter mapped onto the texture's inscribed circle. */
            float u0 = 0.5F + 0.5F * (float) Math.cos(a0);
            float v0 = 0.5F + 0.5F * (float) Math.sin(a0);
            float u1 = 0.5F + 0.5F * (float) Math.cos(a1);
            float v1 = 0.5F + 0.5F * (float) Math.sin(a1);
            // Each segment is the center plus two outline points, with pts[j] repeated. A +Y
            // normal is used whatever way the wall faces.
            texVertex(vc, m, n, Vec3.f_82478_, 0.5F, 0.5F, alpha);
            texVertex(vc, m, n, pts[i], u0, v0, alpha);
            texVertex(vc, m, n, pts[j], u1, v1, alpha);
            texVertex(vc, m, n, pts[j], u1, v1, alpha); // degenerate pad → quad per segment
        }
    }

    /* The lip: a bright cyan rim ribbon with a hot white core, an ice edge just outside it, and
     * seven spark-threads breaking outward from the lip. */
    private static void drawEdge(PoseStack poseStack, MultiBufferSource buffers, Vec3[] pts,
                                 Vec3 side, float k, int seed) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_()); // additive, light-independent
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // Vertex alpha is always 1 here, so fading is done by scaling colours toward black by a =
        // min(1, 1.3k).
        float a = Math.min(1.0F, k * 1.3F);

        for (int i = 0; i < POINTS; i++) {
            Vec3 p0 = pts[i];
            Vec3 p1 = pts[(i + 1) % POINTS];
            ribbon(vc, m, p0, p1, 0.050F, CYAN[0] * a, CYAN[1] * a, CYAN[2] * a);
            ribbon(vc, m, p0, p1, 0.018F, a, a, a); // hot white core of the lip
        }

        /* Outer rim, drawn slightly enlarged: a second edge just outside the frame. */
        for (int i = 0; i < POINTS; i += 2) {
            // This pass uses every second point, giving 18 longer segments that skip the jag
            // detail in between. The points are pushed 4% away from the center.
            Vec3 p0 = pts[i];
            Vec3 p1 = pts[(i + 2) % POINTS];
            float b = k * 0.7F;
            ribbon(vc, m, p0.m_82490_(1.04D), p1.m_82490_(1.04D), 0.020F,
                    ICE[0] * b, ICE[1] * b, ICE[2] * b);
        }

        /* Spark-threads: each a ray from the lip outward, placed by the seed. */
        for (int j = 0; j < 7; j++) {
            // hash(seed, j) fixes each thread's angle for a given rift, so the threads hold still
            // from frame to frame.
            double ang = hash(seed, j) * Math.PI * 2.0D;
            Vec3 dir = side.m_82490_(Math.cos(ang)).m_82520_(0.0D, Math.sin(ang), 0.0D);
            // Bases lie on the smooth oval at half-extents times k, without jag. Each thread
            // reaches 0.25 to 0.60 × k further out along its own direction. Even threads are cyan
            // and odd ones ice.
            Vec3 base = side.m_82490_(Math.cos(ang) * ManaRiftEntity.WIDTH / 2.0D * k)
                    .m_82520_(0.0D, Math.sin(ang) * ManaRiftEntity.HEIGHT / 2.0D * k, 0.0D);
            Vec3 out = base.m_82549_(dir.m_82490_((0.25D + 0.35D * hash(seed, j + 31)) * k));
            float[] col = (j % 2 == 0) ? CYAN : ICE;
            float b = k * 0.8F;
            ribbon(vc, m, base, out, 0.015F, col[0] * b, col[1] * b, col[2] * b);
        }
    }

    /* Ring built from ribbon segments: center c, spanned by unit directions u/v. */
    public static void ring(PoseStack poseStack, MultiBufferSource buffers, Vec3 c, double r,
                            Vec3 u, Vec3 v, float[] col, float k, float th, int segments) {
        // Strength scales the colour, not alpha, and rings at 0.01 or below are skipped.
        if (k <= 0.01F) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = poseStack.m_85850_().m_252922_();
        // The ring starts at angle 0 and steps i = 1..segments, so the last point lands on the
        // start and the loop closes with exactly segments ribbons.
        Vec3 prev = c.m_82549_(u.m_82490_(r));
        for (int i = 1; i <= segments; i++) {
            double a = i / (double) segments * Math.PI * 2.0D;
            Vec3 p = c.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r));
            ribbon(vc, m, prev, p, th, col[0] * k, col[1] * k, col[2] * k);
            prev = p;
        }
    }

    /* One glyph as a quad turned by the given camera rotation. */
    public static void rune(PoseStack poseStack, MultiBufferSource buffers, Vec3 c, float size,
                            int index, float[] col, float k, Quaternionf camera) {
        if (k <= 0.01F) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(RUNES_TEX));
        // Push and pop keep this translation and camera rotation out of later draws that share
        // poseStack.
        poseStack.m_85836_();
        poseStack.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        poseStack.m_252781_(camera);
        runeQuad(vc, poseStack, size, index, col, k);
        poseStack.m_85849_();
    }

    /* Glyph lying flat on the ground, spun to angle. */
    public static void flatRune(PoseStack poseStack, MultiBufferSource buffers, Vec3 c, float angle,
                                float size, int index, float[] col, float k) {
        if (k <= 0.01F) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(RUNES_TEX));
        poseStack.m_85836_();
        poseStack.m_85837_(c.f_82479_, c.f_82480_, c.f_82481_);
        // Rotating about Y by -angle - π/2 and then about X by -π/2 lays the upright quad flat,
        // turned by angle.
        poseStack.m_252781_(new Quaternionf().rotationY(-angle - 1.5707964F).rotateX(-1.5707964F));
        runeQuad(vc, poseStack, size, index, col, k);
        poseStack.m_85849_();
    }

    /* Quad of the glyph's texture cell (v=1 bottom … v=0 top), cell index wrapped into range,
     * upright glyph. */
    private static void runeQuad(VertexConsumer vc, PoseStack poseStack, float size, int index,
                                 float[] col, float k) {
        Matrix4f m = poseStack.m_85850_().m_252922_();
        Matrix3f n = poseStack.m_85850_().m_252943_();
        // floorMod wraps any index into 0..15, so -1 gives 15 and 17 gives 1. Cell i spans u from
        // i/16 to (i+1)/16.
        int i = Math.floorMod(index, RUNE_COUNT);
        float u0 = i / (float) RUNE_COUNT;
        float u1 = (i + 1) / (float) RUNE_COUNT;
        // The quad is a square of side size, centered on the pose origin in its local XY plane,
        // with colour premultiplied by k.
        float h = size / 2.0F;
        float r = col[0] * k, g = col[1] * k, b = col[2] * k;
        runeVertex(vc, m, n, -h, -h, u0, 1.0F, r, g, b);
        runeVertex(vc, m, n, h, -h, u1, 1.0F, r, g, b);
        runeVertex(vc, m, n, h, h, u1, 0.0F, r, g, b);
        runeVertex(vc, m, n, -h, h, u0, 0.0F, r, g, b);
    }

    private static void runeVertex(VertexConsumer vc, Matrix4f m, Matrix3f n, float x, float y,
                                   float u, float v, float r, float g, float b) {
        vc.m_252986_(m, x, y, 0.0F).m_85950_(r, g, b, 1.0F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(n, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /* Textured, fully bright vertex (normal +Y) for the void disc fan. */
    private static void texVertex(VertexConsumer vc, Matrix4f m, Matrix3f n, Vec3 p,
                                  float u, float v, float alpha) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_252939_(n, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /* Thick line = three quads offset along each axis, each emitted in both windings. */
    public static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 p0, Vec3 p1, float th,
                              float r, float g, float b) {
        // Each quad sweeps the segment by ±th along one axis, so the line is 2·th thick. For a
        // segment parallel to an axis, that axis's quad collapses, and the other two keep it
        // visible from every side.
        quad(vc, m, p0, p1, 0.0F, th, 0.0F, r, g, b);
        quad(vc, m, p0, p1, th, 0.0F, 0.0F, r, g, b);
        quad(vc, m, p0, p1, 0.0F, 0.0F, th, r, g, b);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 p0, Vec3 p1,
                             float ox, float oy, float oz, float r, float g, float b) {
        vertex(vc, m, p0, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, p1, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, p1, ox, oy, oz, r, g, b);
        vertex(vc, m, p0, ox, oy, oz, r, g, b);
        vertex(vc, m, p0, ox, oy, oz, r, g, b); // reverse winding → quad double-sided
        vertex(vc, m, p1, ox, oy, oz, r, g, b);
        vertex(vc, m, p1, -ox, -oy, -oz, r, g, b);
        vertex(vc, m, p0, -ox, -oy, -oz, r, g, b);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float ox, float oy, float oz,
                               float r, float g, float b) {
        vc.m_252986_(m, (float) p.f_82479_ + ox, (float) p.f_82480_ + oy, (float) p.f_82481_ + oz)
                .m_85950_(r, g, b, 1.0F).m_5752_();
    }

    /* Deterministic pseudo-random in [0,1] keyed by an integer pair. */
    public static double hash(int a, int b) {
        // a and b widen to long before multiplying, and only 16 bits of the mixed value are kept,
        // giving 0..65535 over 65535. The same pair always gives the same result.
        long x = a * 1103515245L + b * 12345L + 25214903917L;
        x ^= (x >>> 13);
        x *= 1274126177L;
        return ((x >>> 8) & 0xFFFFL) / 65535.0D;
    }

    @Override
    public ResourceLocation m_5478_(ManaRiftEntity rift) {
        return VOID_TEX;
    }
}
