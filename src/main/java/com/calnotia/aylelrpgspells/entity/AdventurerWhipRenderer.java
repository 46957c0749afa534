package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the Adventurer's Whip as a textured rope of two crossed quad-ribbons
 * tapering from the handle to the tip. The pose is traced in WORLD space
 * (recomputed each frame from partial-tick-interpolated anchors), resampled to
 * {@link #POINTS} equidistant samples, then drawn relative to the interpolated
 * entity position.
 */
@OnlyIn(Dist.CLIENT)
public class AdventurerWhipRenderer extends EntityRenderer<AdventurerWhipEntity> {

    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/water_spell_white.png");

    private static final int POINTS = 48;
    private static final int DENSE_MAX = 200;
    private static final double COIL_TURNS = 2.5;

    private static final double HALF_WIDTH_HANDLE = 0.045;
    private static final double HALF_WIDTH_TIP = 0.014;
    private static final float R0 = 0.29f, G0 = 0.17f, B0 = 0.07f; // handle: dark leather
    private static final float R1 = 0.66f, G1 = 0.47f, B1 = 0.27f; // tip: bright leather

    // Dense-trace scratch buffers (world space).
    private static final double[] DX = new double[DENSE_MAX];
    private static final double[] DY = new double[DENSE_MAX];
    private static final double[] DZ = new double[DENSE_MAX];
    private static final double[] CUM = new double[DENSE_MAX];
    // Resampled spine, world space.
    private static final double[] PX = new double[POINTS];
    private static final double[] PY = new double[POINTS];
    private static final double[] PZ = new double[POINTS];
    private static int dense; // point count

    public AdventurerWhipRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(AdventurerWhipEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(AdventurerWhipEntity entity, Frustum frustum, double camX, double camY,
                           double camZ) {
        // The whip reaches far beyond the entity's own box — always render it.
        return true;
    }

    @Override
    public void m_7392_(AdventurerWhipEntity whip, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Entity owner = whip.m_19749_();
        if (owner == null) {
            return;
        }
        Vec3 hand = handPosition(owner, partialTick);
        Vec3 tip = whip.m_20318_(partialTick);
        float age = whip.getClientStateAge(partialTick);

        beginTrace();
        switch (whip.getState()) {
            case 0 ->
                    buildFlight(hand, tip, whip.f_19797_ + partialTick);
            case 1 -> {
                Entity target = whip.m_9236_().m_6815_(whip.getTargetId());
                if (target == null) {
                    addLine(hand, tip, 24, 0, false);
                } else {
                    Vec3 center = target.m_20318_(partialTick)
                            .m_82520_(0, target.m_20206_() * 0.55, 0);
                    buildCoil(hand, center, 0, 1, 0,
                            target.m_20205_() * 0.5 + 0.12, -0.12, age);
                }
            }
            case 2 -> {
                double hx = hand.f_82479_ - tip.f_82479_;
                double hz = hand.f_82481_ - tip.f_82481_;
                double len = Math.sqrt(hx * hx + hz * hz);
                double ax = len < 1.0E-4 ? 1 : -hz / len; // perpendicular, horizontal
                double az = len < 1.0E-4 ? 0 : hx / len;
                buildCoil(hand, tip, ax, 0, az, 0.62, 0.22, age);
            }
            default -> buildRetract(hand, tip, age);
        }
        if (!resample()) {
            return;
        }

        // Draw relative to the interpolated entity position, where the
        // PoseStack is anchored.
        Vec3 origin = tip;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        drawWhip(consumer, pose, normal, origin, packedLight);
        super.m_7392_(whip, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * FLIGHT: a sagging line from the hand to the tip, a half loop ahead of
     * the tip, and a tail dragged back toward the hand that shortens as the
     * flight progresses.
     */
    private static void buildFlight(Vec3 hand, Vec3 front, float ticks) {
        double ux = front.f_82479_ - hand.f_82479_;
        double uy = front.f_82480_ - hand.f_82480_;
        double uz = front.f_82481_ - hand.f_82481_;
        double s0 = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (s0 < 0.05) {
            return;
        }
        ux /= s0; uy /= s0; uz /= s0;
        // Horizontal perpendicular = plane of the throw loop.
        double wx = -uz, wz = ux;
        double wl = Math.sqrt(wx * wx + wz * wz);
        if (wl < 1.0E-4) {
            wx = 1; wz = 0;
        } else {
            wx /= wl; wz /= wl;
        }
        AdventurerWhipSpellDefinition spell = AdventurerWhipSpellDefinition.INSTANCE;
        double range = Math.max(1.0, spell.getProjectileRange(1));
        double flyTicks = Math.max(1.0, range / spell.getWhipSpeed());
        double whipLength = range * 0.45;
        // Body unspooling from the fist as the tip travels outward.
        double back = whipLength * Math.max(0.0, 1.0 - ticks / (double) flyTicks);
        double r = Math.max(0.05, Math.min(0.5, back / Math.PI * 0.6));
        addLine(hand, front, 18, 0.25 * Math.min(1.0, s0 / range * 2.0), false);
        // Half loop: semicircle of radius r ahead of the tip, from the tip
        // over to the opposite side of the loop.
        double cx = front.f_82479_ + wx * r, cy = front.f_82480_, cz = front.f_82481_ + wz * r;
        for (int k = 1; k <= 10; k++) {
            double a = -Math.PI / 2 + Math.PI * k / 10.0;
            double c = Math.cos(a) * r, sl = Math.sin(a) * r;
            add(cx + ux * c + wx * sl, cy + uy * c, cz + uz * c + wz * sl);
        }
        // Tail: drags back from the loop's far end toward the hand, drooping slightly.
        double tx = front.f_82479_ + wx * 2.0 * r, ty = front.f_82480_, tz = front.f_82481_ + wz * 2.0 * r;
        for (int k = 1; k <= 16; k++) {
            double s = back * k / 16.0;
            add(tx - ux * s, ty - uy * s - 0.05 * s, tz - uz * s);
        }
    }

    /**
     * Coils the rope in a helix of the given radius around an axis through
     * {@code center}, rising by {@code pitchPerTurn} each turn, with a line
     * from the hand to the coil's start that tightens over the first ticks.
     */
    static void buildCoil(Vec3 hand, Vec3 center, double ax, double ay, double az,
                          double radius, double pitchPerTurn, float age) {
        // Orthonormal basis perpendicular to the axis (trip: horizontal).
        double hx = hand.f_82479_ - center.f_82479_;
        double hy = hand.f_82480_ - center.f_82480_;
        double hz = hand.f_82481_ - center.f_82481_;
        double along = hx * ax + hy * ay + hz * az;
        double e1x = hx - ax * along, e1y = hy - ay * along, e1z = hz - az * along;
        double e1l = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
        if (e1l < 1.0E-4) {
            e1x = 0; e1y = 0; e1z = 1;
        } else {
            e1x /= e1l; e1y /= e1l; e1z /= e1l;
        }
        double e2x = ay * e1z - az * e1y, e2y = az * e1x - ax * e1z, e2z = ax * e1y - ay * e1x;
        Vec3 attach = new Vec3(center.f_82479_ + e1x * radius,
                center.f_82480_ + e1y * radius, center.f_82481_ + e1z * radius);
        // Grab line from the hand so the wrap visibly grows out of the handle.
        double taut = Math.min(1.0, age / 5.0);
        addLine(hand, attach, 24, 0.5 * (1 - taut), false);
        // Wrap angle grows over the first ~3 ticks, then holds.
        double coil = Math.min(1.0, age / 3.0f);
        double turns = COIL_TURNS * coil;
        int steps = (int) Math.ceil(turns * 14);
        for (int i = 1; i <= steps; i++) {
            double phi = turns * 2 * Math.PI * i / steps;
            double c = Math.cos(phi) * radius;
            double s = Math.sin(phi) * radius;
            double lift = pitchPerTurn * (phi / (2 * Math.PI));
            add(center.f_82479_ + e1x * c + e2x * s + ax * lift,
                    center.f_82480_ + e1y * c + e2y * s + ay * lift,
                    center.f_82481_ + e1z * c + e2z * s + az * lift);
        }
    }

    /**
     * RETRACT: over ~5 ticks the far end eases back into the hand while a
     * fading wave runs along the rope.
     */
    static void buildRetract(Vec3 hand, Vec3 from, float age) {
        double r = Math.min(1.0, age / 5.0f);
        double e = 1 - (1 - r) * (1 - r); // ease-out
        double tx = from.f_82479_ + (hand.f_82479_ - from.f_82479_) * e;
        double ty = from.f_82480_ + (hand.f_82480_ - from.f_82480_) * e;
        double tz = from.f_82481_ + (hand.f_82481_ - from.f_82481_) * e;
        int n = 24;
        for (int i = 0; i <= n; i++) {
            double s = (double) i / n;
            double wave = 0.5 * (1 - r) * Math.sin(2 * Math.PI * (1.5 * s + 2.0 * r))
                    * Math.sin(Math.PI * s);
            add(hand.f_82479_ + (tx - hand.f_82479_) * s,
                    hand.f_82480_ + (ty - hand.f_82480_) * s + wave,
                    hand.f_82481_ + (tz - hand.f_82481_) * s);
        }
    }

    // ---- Dense world-space trace + arc-length resample ----

    static void beginTrace() {
        dense = 0;
    }

    static void add(double x, double y, double z) {
        if (dense >= DENSE_MAX) {
            return;
        }
        DX[dense] = x;
        DY[dense] = y;
        DZ[dense] = z;
        dense++;
    }

    static void addLine(Vec3 a, Vec3 b, int steps, double sag, boolean skipFirst) {
        for (int i = skipFirst ? 1 : 0; i <= steps; i++) {
            double f = (double) i / steps;
            add(a.f_82479_ + (b.f_82479_ - a.f_82479_) * f,
                    a.f_82480_ + (b.f_82480_ - a.f_82480_) * f - sag * Math.sin(Math.PI * f),
                    a.f_82481_ + (b.f_82481_ - a.f_82481_) * f);
        }
    }

    /** Resample the dense polyline to exactly POINTS equidistant world points. */
    static boolean resample() {
        if (dense < 2) {
            return false;
        }
        CUM[0] = 0;
        for (int i = 1; i < dense; i++) {
            double dx = DX[i] - DX[i - 1], dy = DY[i] - DY[i - 1], dz = DZ[i] - DZ[i - 1];
            CUM[i] = CUM[i - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        double total = CUM[dense - 1];
        if (total < 0.05) {
            return false; // nearly coincident endpoints — nothing coherent to draw
        }
        int j = 0;
        for (int k = 0; k < POINTS; k++) {
            double s = total * k / (POINTS - 1);
            while (j < dense - 2 && CUM[j + 1] < s) {
                j++;
            }
            double segment = CUM[j + 1] - CUM[j];
            double f = segment > 1.0E-6 ? Math.max(0, Math.min(1, (s - CUM[j]) / segment)) : 0;
            PX[k] = DX[j] + (DX[j + 1] - DX[j]) * f;
            PY[k] = DY[j] + (DY[j + 1] - DY[j]) * f;
            PZ[k] = DZ[j] + (DZ[j + 1] - DZ[j]) * f;
        }
        return true;
    }

    // ---- Ribbon geometry (two crossed quads per segment) ----

    static void drawWhip(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 origin,
                         int light) {
        for (int band = 0; band < 2; band++) {
            double prevAx = 0, prevAy = 0, prevAz = 0; // previous ring
            double prevBx = 0, prevBy = 0, prevBz = 0;
            float prevR = R0, prevG = G0, prevB = B0;
            for (int i = 0; i < POINTS; i++) {
                int i0 = Math.max(0, i - 1), i1 = Math.min(POINTS - 1, i + 1);
                double tx = PX[i1] - PX[i0], ty = PY[i1] - PY[i0], tz = PZ[i1] - PZ[i0];
                double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
                if (tl < 1.0E-6) {
                    tx = 0; ty = 0; tz = 1;
                } else {
                    tx /= tl; ty /= tl; tz /= tl;
                }
                // side = tangent x up (fallback when nearly vertical)
                double rx, ry, rz;
                if (Math.abs(ty) > 0.95) {
                    rx = 1; ry = 0; rz = 0;
                } else {
                    rx = 0; ry = 1; rz = 0;
                }
                double sx = ty * rz - tz * ry, sy = tz * rx - tx * rz, sz = tx * ry - ty * rx;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                sx /= sl; sy /= sl; sz /= sl;
                // band 1: perpendicular to band 0 (tangent x side)
                double ox = sx, oy = sy, oz = sz;
                if (band == 1) {
                    ox = ty * sz - tz * sy;
                    oy = tz * sx - tx * sz;
                    oz = tx * sy - ty * sx;
                }
                double f = i / (double) (POINTS - 1);
                double width = HALF_WIDTH_HANDLE + (HALF_WIDTH_TIP - HALF_WIDTH_HANDLE) * f;
                // Colour brightens from handle to tip.
                float shade = (float) Math.pow(f, 1.4);
                float red = R0 + (R1 - R0) * shade;
                float green = G0 + (G1 - G0) * shade;
                float blue = B0 + (B1 - B0) * shade;
                double px = PX[i] - origin.f_82479_;
                double py = PY[i] - origin.f_82480_;
                double pz = PZ[i] - origin.f_82481_;
                double ax = px - ox * width, ay = py - oy * width, az = pz - oz * width;
                double bx = px + ox * width, by = py + oy * width, bz = pz + oz * width;
                if (i > 0) {
                    float v0 = (i - 1) / (POINTS - 1f);
                    float v1 = (float) f;
                    vertex(consumer, pose, normal, prevAx, prevAy, prevAz, prevR, prevG, prevB, 0, v0, light);
                    vertex(consumer, pose, normal, prevBx, prevBy, prevBz, prevR, prevG, prevB, 1, v0, light);
                    vertex(consumer, pose, normal, bx, by, bz, red, green, blue, 1, v1, light);
                    vertex(consumer, pose, normal, ax, ay, az, red, green, blue, 0, v1, light);
                }
                prevAx = ax; prevAy = ay; prevAz = az;
                prevBx = bx; prevBy = by; prevBz = bz;
                prevR = red; prevG = green; prevB = blue;
            }
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, double x,
                               double y, double z, float red, float green, float blue, float u,
                               float v, int light) {
        consumer.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, 1.0f)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0, 1, 0)
                .m_5752_();
    }

    /** Hand anchor: ahead of and to the right of the eye, slightly below it. */
    static Vec3 handPosition(Entity caster, float partialTick) {
        Vec3 eye = caster.m_20299_(partialTick);
        Vec3 look = caster.m_20252_(partialTick);
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0E-4 ? Vec3.f_82478_ : right.m_82541_();
        return eye.m_82549_(look.m_82490_(0.5))
                .m_82549_(right.m_82490_(0.3))
                .m_82492_(0, 0.3, 0);
    }
}
