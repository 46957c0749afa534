/*
 * Keeps a client-side list of short bard spell effects and draws them as coloured quads, dust
 * particles and note models. receive adds an Effect stamped with the level's current m_46467_
 * value. onRenderLevel walks the list every frame and hands each effect to a renderer chosen by
 * kind. onClientTick walks the same list once per tick to drop expired entries and spawn dust.
 * Every renderer derives its animation from age, the fractional tick count since start, so no
 * effect is changed after it is created, and the shared list is cleared when the level is gone or
 * the player logs out.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.entity.WanderingNoteRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the bard spell effects entirely client-side: luminous ribbons drawn as
 * vertex-coloured quads, gold/pink dust and 3D note models.
 *
 * <p>The kind-specific animations live in dedicated helpers:
 * <ul>
 *   <li>{@link #renderTunnel} — a pair of floating portals with orbiting notes.</li>
 *   <li>{@link #renderPass} — notes fly from the origin to the target.</li>
 *   <li>{@link #renderBallad} — an expanding gold floor ring.</li>
 *   <li>{@link #renderWaves} — successive wave bands with ribbons and notes between them.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class BardSpellClientEffects {

    // Gold ribbon tone ≈ #ffd15c.
    private static final float GOLD_R = 1.0F, GOLD_G = 0.82F, GOLD_B = 0.36F;
    // Pink ribbon tone ≈ #ff6fb5.
    private static final float PINK_R = 1.0F, PINK_G = 0.435F, PINK_B = 0.71F;
    /**
     * Both dust options reuse the ribbon tones, so particles match the quads; 0.9 is the particle
     * scale given to DustParticleOptions.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(GOLD_R, GOLD_G, GOLD_B), 0.9F);
    private static final DustParticleOptions PINK_DUST =
            new DustParticleOptions(new Vector3f(PINK_R, PINK_G, PINK_B), 0.9F);

    /**
     * Hard cap on live effects: once 64 are active, receive drops new ones outright and never
     * evicts old ones.
     */
    private static final int MAX_EFFECTS = 64;
    /** Never render effects more than 96 blocks from the camera. */
    private static final double DRAW_DISTANCE_SQ = 96.0D * 96.0D;

    /** Portal growth (ticks). */
    private static final int PORTAL_GROW = 5;
    /** Portal close fade (ticks). */
    private static final int PORTAL_FADE = 8;
    /** Pass flight duration (ticks). */
    private static final int PASS_TICKS = 12;
    /** Ballad ring lifetime (ticks). */
    private static final int BALLAD_TICKS = 26;
    /** Lifetime of a single wave (ticks). */
    private static final int WAVE_LIFE = 20;

    /**
     * Immutable description of one effect whose value and index slots mean different things per
     * kind: 0 tunnel, 1 pass, 2 ballad, 3 waves, as dispatched in onRenderLevel. Ballad reads
     * value0 as its final radius. Waves read value0/value1 as the travel direction, value2 as the
     * maximum distance, value3 as the half width and value4 as the distance per tick.
     */
    private static final class Effect {
        final byte kind;
        final Vec3 origin;
        final Vec3 target;
        final float value0;
        final float value1;
        final float value2;
        final float value3;
        final float value4;
        /** Tunnel: portal faces (index0 = entry, index1 = travel); Waves: index0 = wave count. */
        final int index0;
        final int index1;
        final int duration; // reused: tunnel lifetime / wave interval
        /**
         * Value of the level's m_46467_ counter when the effect arrived; every age and the expiry
         * in end() are measured against it.
         */
        final long start;

        Effect(byte kind, Vec3 origin, Vec3 target, float value0, float value1,
               float value2, float value3, float value4, int index0, int index1,
               int duration, long start) {
            this.kind = kind;
            this.origin = origin;
            this.target = target;
            this.value0 = value0;
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
            this.value4 = value4;
            this.index0 = index0;
            this.index1 = index1;
            this.duration = duration;
            this.start = start;
        }

        /**
         * Last tick on which the effect is kept; onClientTick removes it once the counter passes
         * this. Tunnels last duration ticks, while waves end when the last of index0 waves,
         * started every duration ticks, finishes its WAVE_LIFE: three waves 10 ticks apart give
         * start + 2*10 + 20 = start + 40. Any unknown kind falls into the wave formula.
         */
        long end() {
            return switch (kind) {
                case 0 -> start + duration;
                case 1 -> start + PASS_TICKS;
                case 2 -> start + BALLAD_TICKS;
                default -> start + (long) (index0 - 1) * duration + WAVE_LIFE;
            };
        }
    }

    /**
     * Shared by the render and tick handlers; entries are only ever added or removed, never
     * modified.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();

    private BardSpellClientEffects() {}

    /**
     * Entry point for a new effect; start is read from the client level at arrival, so animation
     * time runs from when this client receives it.
     */
    public static void receive(byte kind, Vec3 origin, Vec3 target, float value0,
                               float value1, float value2, float value3, float value4,
                               int index0, int index1, int duration) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level there is nothing to stamp start with, and at the cap the effect is
        // discarded.
        if (level == null || EFFECTS.size() >= MAX_EFFECTS) {
            return;
        }
        EFFECTS.add(new Effect(kind, origin, target, value0, value1, value2, value3,
                value4, index0, index1, duration, level.m_46467_()));

        // One-shot particle bursts at both ends of the pass.
        if (kind == 1) {
            // Pass effects get their dust once here, because onClientTick adds no per-tick dust
            // for kind 1: 14 gold puffs at the origin and 14 pink at the target.
            burst(level, origin, GOLD_DUST, 14);
            burst(level, target, PINK_DUST, 14);
        }
    }

    // ------------------------------------------------------------------ render

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Cheap empty check first, since this event is delivered once for every render stage.
        if (EFFECTS.isEmpty()) {
            return;
        }
        // Drawing only in AFTER_PARTICLES means each effect is drawn in one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Adding the partial tick lets animation advance smoothly between ticks, so every age
        // below is fractional.
        long now = mc.f_91073_.m_46467_();

        pose.m_85836_();
        // Shifting by the negative camera position lets every renderer pass absolute world
        // coordinates to vertex(), since the matrix taken from the pose makes them
        // camera-relative. The matching pop below must run, or the pose would stay offset.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        for (Effect e : EFFECTS) {
            // Squared distances avoid a square root; an effect is skipped only when both the
            // origin and any target are beyond 96 blocks, so a long pass or tunnel still draws if
            // either end is near.
            if (e.origin.m_82557_(cam) > DRAW_DISTANCE_SQ
                    && (e.target == null || e.target.m_82557_(cam) > DRAW_DISTANCE_SQ)) {
                continue;
            }
            float age = (now - e.start) + event.getPartialTick();
            // An effect whose start lies ahead of the local counter has not begun yet;
            // onClientTick discards it once it is more than 40 ticks ahead.
            if (age < 0.0F) {
                continue;
            }
            // Kinds outside 0..3 draw nothing, though end() still gives them the wave lifetime.
            switch (e.kind) {
                case 0 -> renderTunnel(e, age, pose, buffers, camera);
                case 1 -> renderPass(e, age, pose, buffers, camera);
                case 2 -> renderBallad(e, age, pose, buffers);
                case 3 -> renderWaves(e, age, pose, buffers, camera);
                default -> {
                }
            }
        }

        pose.m_85849_();
        // Flushes the batched quads and note geometry once, after every effect has queued its
        // vertices.
        buffers.m_109911_();
    }

    // ----------------------------------------------------------------- portal

    /**
     * Two floating portals, one at the origin and one at the target, each made of
     * a gold inner ring and a counter-rotating pink outer ring with orbiting notes.
     */
    private static void renderTunnel(Effect e, float age, PoseStack pose,
                                     MultiBufferSource buffers, Camera camera) {
        // Portals scale in over PORTAL_GROW ticks and dim over the final PORTAL_FADE ticks of
        // duration. At age 2, grow is 0.4 and smooth gives 0.352; with duration 100 at age 96,
        // fade is 4/8 = 0.5.
        float grow = Math.min(1.0F, age / PORTAL_GROW);
        float fade = Math.max(0.0F, Math.min(1.0F, (e.duration - age) / PORTAL_FADE));
        float a = smooth(grow) * fade;
        // Nearly invisible portals are skipped, which also stops all geometry once duration has
        // passed.
        if (a <= 0.01F) {
            return;
        }
        // index0 and index1 are turned into faces with Direction.m_122376_; the origin portal uses
        // the first and the target portal the second.
        Direction inDir = Direction.m_122376_(e.index0);
        Direction outDir = Direction.m_122376_(e.index1);
        portal(e.origin, inDir, age, a, pose, buffers, camera);
        portal(e.target, outDir, age, a, pose, buffers, camera);
    }

    /**
     * Draws one portal centred on c and facing along face; its brightness comes from the shared
     * alpha a and its rotation from age.
     */
    private static void portal(Vec3 c, Direction face, float age, float a,
                               PoseStack pose, MultiBufferSource buffers, Camera camera) {
        boolean vertical = face.m_122434_().m_122479_();
        Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        // Plane basis: wall portals stand upright, floor and ceiling portals lie flat.
        Vec3 up = vertical ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
        // u is up crossed with the face normal; u and up are then the two in-plane axes handed to
        // ellipse.
        Vec3 u = up.m_82537_(normal);
        // Ellipse radii are 0.5 by 0.95 when vertical and a 0.6 circle otherwise; the band radii
        // below are fractions of these.
        double rx = vertical ? 0.50D : 0.60D;
        double ry = vertical ? 0.95D : 0.60D;
        // The ring centre is pushed 0.03 along the face normal away from c.
        Vec3 m = c.m_82549_(normal.m_82490_(0.03D));

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f mat = pose.m_85850_().m_252922_();
        // 40 segments per band, each becoming one double-sided quad between the inner and outer
        // radius.
        int seg = 40;
        // Two ring bands: gold from 0.45 to 0.75, pink from 0.75 to 1.0 spinning the other way.
        float[][] bands = {
                {0.45F, 0.75F, +1.0F, 0.15F},
                {0.75F, 1.0F, -0.8F, 0.0F},
        };
        for (int b = 0; b < bands.length; b++) {
            float r0 = bands[b][0];
            float r1 = bands[b][1];
            // Angular speed in radians per tick: +0.12 for gold and -0.096 for pink, so the two
            // bands turn in opposite directions.
            float spin = bands[b][2] * (0.12F);
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2.0D * i / seg + age * spin;
                double a1 = a0 + Math.PI * 2.0D / seg;
                // Shimmer factor: 0.55 ± 0.45 gives 0.1 to 1.0 around the ring, three bright lobes
                // per turn moving with age, then scaled by the alpha and 0.8. Because vertex alpha
                // is always 1.0, every fade in this class is done by scaling colour like this.
                float sw = (0.55F + 0.45F * (float) Math.sin(a0 * 3.0D + age * 0.3D)) * a * 0.8F;
                float r = (b == 0 ? GOLD_R : PINK_R) * sw;
                float g = (b == 0 ? GOLD_G : PINK_G) * sw;
                float bl = (b == 0 ? GOLD_B : PINK_B) * sw;
                // p1..p4 go inner, outer, outer, inner around one segment, the corner order
                // quadGradient expects.
                Vec3 p1 = ellipse(m, u, up, rx, ry, r0, a0);
                Vec3 p2 = ellipse(m, u, up, rx, ry, r1, a0);
                Vec3 p3 = ellipse(m, u, up, rx, ry, r1, a1);
                Vec3 p4 = ellipse(m, u, up, rx, ry, r0, a1);
                quad(vc, mat, p1, p2, p3, p4, r, g, bl);
            }
        }
        // Four notes orbiting the opening.
        for (int i = 0; i < 4; i++) {
            // Four notes a quarter turn apart orbit at 0.1 radian per tick, 0.3 in front of the
            // ring, on an ellipse 1.4 and 1.15 times the portal radii, so they circle just outside
            // it.
            double ang = age * 0.1D + i * Math.PI / 2.0D;
            Vec3 p = m.m_82549_(normal.m_82490_(0.30D))
                    .m_82549_(u.m_82490_(Math.cos(ang) * rx * 1.4D))
                    .m_82549_(up.m_82490_(Math.sin(ang) * ry * 1.15D));
            // Note size follows the portal alpha, and note() skips a note once 0.32*a is 0.02 or
            // less.
            note(p, 0.32F * a, i % 2 == 0
                            ? WanderingNoteRenderer.NOTE_GOLD_MODEL
                            : WanderingNoteRenderer.NOTE_PINK_MODEL,
                    age * 0.2F + i, pose, buffers, camera);
        }
    }

    /**
     * Point at angle a on an ellipse around m, with r scaling both radii; r = 1 traces the outer
     * rim.
     */
    private static Vec3 ellipse(Vec3 m, Vec3 u, Vec3 up, double rx, double ry,
                                double r, double a) {
        return m.m_82549_(u.m_82490_(Math.cos(a) * rx * r)).m_82549_(up.m_82490_(Math.sin(a) * ry * r));
    }

    // ------------------------------------------------------------------- pass

    /**
     * Seven notes fly from the origin to the target, staggered and wobbling along
     * the way.
     */
    private static void renderPass(Effect e, float age, PoseStack pose,
                                   MultiBufferSource buffers, Camera camera) {
        // u runs from 0 to 1 over PASS_TICKS, but each note's progress t is stretched by 1.35 and
        // delayed by 0.06 per index, so later notes launch later. At age 6, u = 0.5, so note 0 is
        // at t = 0.675 and note 6 at 0.315.
        float total = PASS_TICKS;
        float u = age / total;
        // d spans the whole flight, so t = 0 is the origin and t = 1 the target.
        Vec3 d = e.target.m_82546_(e.origin);
        int n = 7;
        for (int i = 0; i < n; i++) {
            float t = u * 1.35F - i * 0.06F;
            // Notes not yet launched or already past the target are not drawn.
            if (t < 0.0F || t > 1.0F) {
                continue;
            }
            // Wobble is added on x and y only, up to 0.15 on x and 0.3 vertically, each
            // phase-shifted by index.
            Vec3 p = e.origin.m_82549_(d.m_82490_(t))
                    .m_82520_(Math.sin(i * 2.0D + age) * 0.15D, Math.sin(i + age * 0.8D) * 0.3D, 0.0D);
            // Earlier notes are larger: 0.54 for note 0 down to 0.216 for note 6.
            float size = 0.45F * (1.2F - i * 0.12F);
            note(p, size, i % 2 == 0
                            ? WanderingNoteRenderer.NOTE_GOLD_MODEL
                            : WanderingNoteRenderer.NOTE_PINK_MODEL,
                    age * 0.4F + i, pose, buffers, camera);
        }
    }

    // ----------------------------------------------------------------- ballad

    /**
     * Expanding floor ring around the origin, growing from 0.5 to the radius in
     * value0 while it fades out.
     */
    private static void renderBallad(Effect e, float age, PoseStack pose,
                                     MultiBufferSource buffers) {
        // tt clamps at 1 once BALLAD_TICKS is reached, so radius and fade stop changing when the
        // effect is due for removal.
        float tt = Math.min(1.0F, age / BALLAD_TICKS);
        // The radius eases from 0.5 to value0; with value0 = 8 at age 13, tt = 0.5, smooth gives
        // 0.5 and R = 4.25 while fade is 0.5.
        float R = 0.5F + (e.value0 - 0.5F) * smooth(tt);
        float fade = 1.0F - smooth(tt);
        // Skips drawing in the last moments, when the ring is nearly black.
        if (fade <= 0.01F) {
            return;
        }
        // The band is 1.2 wide, but rIn is clamped to 0, so a small ring is drawn as a filled
        // disc.
        float band = 1.2F;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f mat = pose.m_85850_().m_252922_();
        // Segment count grows with radius to keep the edge smooth: R*6 clamped to 48..160, so R =
        // 12 gives 72 and any R under 8 stays at 48.
        int seg = Math.max(48, Math.min(160, (int) (R * 6.0F)));
        // Lifted 0.06 above the origin's height.
        double y = e.origin.f_82480_ + 0.06D;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0D * i / seg;
            double a1 = Math.PI * 2.0D * (i + 1) / seg;
            float rIn = Math.max(0.0F, R - band);
            Vec3 p1 = new Vec3(e.origin.f_82479_ + Math.cos(a0) * rIn, y, e.origin.f_82481_ + Math.sin(a0) * rIn);
            Vec3 p2 = new Vec3(e.origin.f_82479_ + Math.cos(a0) * R, y, e.origin.f_82481_ + Math.sin(a0) * R);
            Vec3 p3 = new Vec3(e.origin.f_82479_ + Math.cos(a1) * R, y, e.origin.f_82481_ + Math.sin(a1) * R);
            Vec3 p4 = new Vec3(e.origin.f_82479_ + Math.cos(a1) * rIn, y, e.origin.f_82481_ + Math.sin(a1) * rIn);
            // k applies the fade; the inner edge gets one fifth of the leading edge's brightness.
            float k = fade * 0.9F;
            // Gradient: dim at the inner edge → gold at the leading edge.
            quadGradient(vc, mat, p4, p1, p2, p3,
                    GOLD_R * k * 0.2F, GOLD_G * k * 0.2F, GOLD_B * k * 0.2F,
                    GOLD_R * k, GOLD_G * k, GOLD_B * k);
        }
    }

    // ------------------------------------------------------------------ waves

    /**
     * Successive wave bands sweep forward from the origin, bent back at the sides.
     * Between consecutive waves, ribbons rise and fall with notes riding them, and
     * notes also ride each wave front.
     */
    private static void renderWaves(Effect e, float age, PoseStack pose,
                                    MultiBufferSource buffers, Camera camera) {
        // Both are clamped to at least 1, so a zero wave count still yields one wave and a zero
        // interval cannot stack every wave on the same start.
        int n = Math.max(1, e.index0);
        int interval = Math.max(1, e.duration);
        // Distances along the travel axis are multiples of (dx, dz), so they are in blocks only
        // when that vector has unit length.
        double dx = e.value0;
        double dz = e.value1;
        double L = e.value2;
        double W = e.value3;
        double speed = e.value4;
        // Side axis perpendicular to the travel direction.
        double sideX = -dz;
        double sideZ = dx;
        Matrix4f mat = pose.m_85850_().m_252922_();
        // Per-wave front distance and fade, filled by the first loop and read by the ribbon loop;
        // -1 marks a wave that has not started or has ended.
        double[] fronts = new double[n];
        float[] fades = new float[n];
        for (int k = 0; k < n; k++) {
            // Wave k starts k*interval ticks after the effect and lives WAVE_LIFE ticks.
            float tk = age - k * interval;
            if (tk < 0.0F || tk >= WAVE_LIFE) {
                fronts[k] = -1.0D;
                continue;
            }
            // The front advances speed per tick and stops at L.
            double front = Math.min(L, tk * speed);
            fronts[k] = front;
            // Fades out over the last 40% of the wave's life.
            float fade = 1.0F - smooth((tk / WAVE_LIFE - 0.6F) / 0.4F);
            fades[k] = fade;
            // A front still within 0.3 of the origin draws nothing, though its front and fade are
            // already recorded for the ribbons.
            if (front <= 0.3D) {
                continue;
            }
            // Leading band.
            arc(buffers, mat, e.origin, dx, dz, sideX, sideZ, W, front,
                    1.75D - 0.08D * k, fade, age * 0.25F + k);
            // Fainter band just behind the front.
            arc(buffers, mat, e.origin, dx, dz, sideX, sideZ, W, Math.max(0.3D, front - 0.7D),
                    1.2D, fade * 0.45F, age * 0.25F + k + 1.0F);
            // Five notes riding the wave front.
            for (int i = 0; i < 5; i++) {
                // Spreads the five notes evenly over -0.9W..0.9W: -0.9W, -0.45W, 0, 0.45W and
                // 0.9W.
                double a = -W * 0.9D + W * 1.8D * i / 4.0D;
                // Each note sits 0.2 ahead of the bent front at its offset and bobs between 0.6
                // and 1.4 above the origin.
                Vec3 p = point(e.origin, dx, dz, sideX, sideZ,
                        front + 0.2D - bend(a, W), a, 1.0D + 0.4D * Math.sin(i + age * 0.3D));
                note(p, 0.42F * fade, ((i + k) % 2 == 0)
                                ? WanderingNoteRenderer.NOTE_GOLD_MODEL
                                : WanderingNoteRenderer.NOTE_PINK_MODEL,
                        age * 0.3F + i, pose, buffers, camera);
            }
        }
        // Ribbons between consecutive waves.
        for (int k = 0; k + 1 < n; k++) {
            // Ribbons trail behind wave k, so that wave must be active.
            if (fronts[k] < 0.0D) {
                continue;
            }
            // The ribbon runs back to the following wave's front, or to 0.4 from the origin when
            // that wave is not active, and never starts nearer than 0.4.
            double to = fronts[k + 1] >= 0.0D ? Math.max(0.4D, fronts[k + 1]) : 0.4D;
            // Gaps shorter than 0.6 are skipped as too short for a ribbon.
            if (fronts[k] - to < 0.6D) {
                continue;
            }
            float vineFade = fades[k];
            for (int j = 0; j < 3; j++) {
                // Three ribbons at offsets -0.7W, 0 and 0.7W and heights 0.75, 1.05 and 1.35; the
                // outer ones are gold and the middle one pink.
                double a = (j - 1) * W * 0.7D;
                double yBase = 0.75D + 0.3D * j;
                boolean gold = j % 2 == 0;
                ribbon(buffers, mat, e.origin, dx, dz, sideX, sideZ, W, to, fronts[k], a,
                        yBase, age, vineFade, gold);
                // A note riding the ribbon.
                float p2 = (float) ((age * 0.11D + j * 0.33D + k * 0.2D) % 1.0D);
                double rideDist = to + (fronts[k] - to) * p2;
                // Uses the same bend and the same height wave as ribbon(), so the note stays on
                // its ribbon, lifted 0.2 above it.
                Vec3 rp = point(e.origin, dx, dz, sideX, sideZ, rideDist - bend(a, W), a,
                        yBase + 0.2D + 0.15D * Math.sin(p2 * 6.0F + age * 0.45D + a));
                // Each note takes the opposite colour of the ribbon it rides.
                note(rp, 0.3F * vineFade, gold
                                ? WanderingNoteRenderer.NOTE_PINK_MODEL
                                : WanderingNoteRenderer.NOTE_GOLD_MODEL,
                        age * 0.3F + j, pose, buffers, camera);
            }
        }
    }

    /**
     * Pull-back of the front at side offset a is 0.5*(a/W)², which is 0 at the centre and 0.5 at
     * either edge, bending the wave back at the sides. A zero W divides by zero and yields NaN or
     * infinity.
     */
    private static double bend(double a, double W) {
        double t = a / W;
        return 0.5D * t * t;
    }

    /**
     * World point that lies dist along the travel axis, a along the side axis and y above the
     * origin.
     */
    private static Vec3 point(Vec3 o, double dx, double dz, double sideX, double sideZ,
                              double dist, double a, double y) {
        return new Vec3(o.f_82479_ + dx * dist + sideX * a, o.f_82480_ + y, o.f_82481_ + dz * dist + sideZ * a);
    }

    /** Wave front arc: a curve across the width, bent back at the sides, filled in
     *  with a sheet of tinted quads. */
    private static void arc(MultiBufferSource buffers, Matrix4f mat, Vec3 o, double dx,
                            double dz, double sideX, double sideZ, double W, double front,
                            double h, float fade, float twist) {
        // The early out saves all 48 quads of a fully faded arc.
        if (fade <= 0.01F) {
            return;
        }
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        // 24 slices across the full width -W..W, each drawn as two stacked quads.
        int n = 24;
        float k = fade * 0.75F;
        for (int i = 0; i < n; i++) {
            double a0 = -W + 2.0D * W * i / n;
            double a1 = -W + 2.0D * W * (i + 1) / n;
            // A ripple of ±0.12 on the upper edges, shifted across the wave by twist.
            double saw0 = 0.12D * Math.sin(a0 * 2.0D + twist);
            double saw1 = 0.12D * Math.sin(a1 * 2.0D + twist);
            // Both slice edges are pulled back by bend, so the sheet follows the same curve as the
            // notes riding it.
            double d0 = front - bend(a0, W);
            double d1 = front - bend(a1, W);
            Vec3 p1 = point(o, dx, dz, sideX, sideZ, d0, a0, 0.05D);
            Vec3 p2 = point(o, dx, dz, sideX, sideZ, d1, a1, 0.05D);
            // The lower quad spans 0.05 to 0.55h and the upper quad 0.55h to h, each plus the
            // ripple, so the two share an edge.
            Vec3 p3 = point(o, dx, dz, sideX, sideZ, d1, a1, h * 0.55D + saw1);
            Vec3 p4 = point(o, dx, dz, sideX, sideZ, d0, a0, h * 0.55D + saw0);
            Vec3 p5 = point(o, dx, dz, sideX, sideZ, d1, a1, h + saw1);
            Vec3 p6 = point(o, dx, dz, sideX, sideZ, d0, a0, h + saw0);
            // Lower band gold→pink, upper band pink fading to nothing.
            quadGradient(vc, mat, p1, p2, p3, p4,
                    GOLD_R * k, GOLD_G * k, GOLD_B * k,
                    PINK_R * k, PINK_G * k, PINK_B * k);
            // p4/p3 are the first-colour edge here, so the shared edge is pink in both quads and
            // the top fades to black.
            quadGradient(vc, mat, p4, p3, p5, p6,
                    PINK_R * k, PINK_G * k, PINK_B * k, 0.0F, 0.0F, 0.0F);
        }
    }

    /** A single ribbon between consecutive waves, waving up and down. */
    private static void ribbon(MultiBufferSource buffers, Matrix4f mat, Vec3 o, double dx,
                               double dz, double sideX, double sideZ, double W, double from,
                               double to, double a, double yBase, float age, float fade,
                               boolean gold) {
        // One ribbon made of 16 lengthwise pieces running from from to to along the travel axis,
        // at fixed side offset a.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        int n = 16;
        double w = 0.05D;
        // Same pull-back as the wave fronts, so the ribbons follow their curve.
        double bd = bend(a, W);
        for (int i = 0; i < n; i++) {
            double s0 = (double) i / n;
            double s1 = (double) (i + 1) / n;
            double d0 = from + (to - from) * s0 - bd;
            double d1 = from + (to - from) * s1 - bd;
            // Height swings ±0.15, with about one wave per ribbon length (6 radians over s =
            // 0..1), moving with age.
            double y0 = yBase + 0.15D * Math.sin(s0 * 6.0D + age * 0.45D + a);
            double y1 = yBase + 0.15D * Math.sin(s1 * 6.0D + age * 0.45D + a);
            // Brightness peaks mid-ribbon and falls to 0.3 of the peak at the ends; the first
            // piece, centred at s = 1/32, gets about 0.37.
            float k = fade * 0.55F * (0.3F + 0.7F * (float) Math.sin(Math.PI * (s0 + s1) * 0.5D));
            float r = (gold ? GOLD_R : PINK_R) * k;
            float g = (gold ? GOLD_G : PINK_G) * k;
            float b = (gold ? GOLD_B : PINK_B) * k;
            // Upright strip.
            quad(vc, mat, point(o, dx, dz, sideX, sideZ, d0, a, y0 - w),
                    point(o, dx, dz, sideX, sideZ, d1, a, y1 - w),
                    point(o, dx, dz, sideX, sideZ, d1, a, y1 + w),
                    point(o, dx, dz, sideX, sideZ, d0, a, y0 + w), r, g, b);
            // Flat strip across the side axis.
            quad(vc, mat, point(o, dx, dz, sideX, sideZ, d0, a - w, y0),
                    point(o, dx, dz, sideX, sideZ, d1, a - w, y1),
                    point(o, dx, dz, sideX, sideZ, d1, a + w, y1),
                    point(o, dx, dz, sideX, sideZ, d0, a + w, y0), r, g, b);
        }
    }

    // --------------------------------------------------------- primitives

    private static void quad(VertexConsumer vc, Matrix4f mat, Vec3 p1, Vec3 p2, Vec3 p3,
                             Vec3 p4, float r, float g, float b) {
        // A uniform colour is a gradient whose two colours are equal.
        quadGradient(vc, mat, p1, p2, p3, p4, r, g, b, r, g, b);
    }

    /** Double-sided quad with a gradient: p1/p2 take the first colour, p3/p4 the second. */
    private static void quadGradient(VertexConsumer vc, Matrix4f mat, Vec3 p1, Vec3 p2,
                                     Vec3 p3, Vec3 p4, float topR, float topG, float topB,
                                     float botR, float botG, float botB) {
        // Front face in p1-p2-p3-p4 order; every caller lists corners around the quad, never
        // across a diagonal.
        vertex(vc, mat, p1, topR, topG, topB);
        vertex(vc, mat, p2, topR, topG, topB);
        vertex(vc, mat, p3, botR, botG, botB);
        vertex(vc, mat, p4, botR, botG, botB);
        // Back face.
        vertex(vc, mat, p4, botR, botG, botB);
        vertex(vc, mat, p3, botR, botG, botB);
        vertex(vc, mat, p2, topR, topG, topB);
        vertex(vc, mat, p1, topR, topG, topB);
    }

    /**
     * Alpha is fixed at 1.0, so brightness alone carries every fade.
     */
    private static void vertex(VertexConsumer vc, Matrix4f mat, Vec3 p, float r, float g, float b) {
        vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_) // vertex
                .m_85950_(r, g, b, 1.0F) // color
                .m_5752_(); // endVertex
    }

    /** Draws one 3D note model at {@code p}, facing the camera with a slight wobble. */
    private static void note(Vec3 p, float scale, ResourceLocation model,
                             float spin, PoseStack pose, MultiBufferSource buffers, Camera camera) {
        // Very small notes are skipped, which is how faded notes vanish.
        if (scale <= 0.02F) {
            return;
        }
        // Every transform here is undone by the matching pop, so the pose is back at the camera
        // offset from onRenderLevel before the next note.
        pose.m_85836_();
        pose.m_85837_(p.f_82479_, p.f_82480_, p.f_82481_);
        // Face the camera, tilt slightly back and forth.
        pose.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        pose.m_252781_(Axis.f_252403_.m_252961_((float) Math.sin(spin) * 0.3F));
        // Scale comes before the -0.5 shift, so the centring offset is in model units and the
        // point stays at the model's centre.
        pose.m_85841_(scale, scale, scale);
        // Centre the unit-sized model on the point.
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
        // Looking up and drawing the model is left to WanderingNoteRenderer.renderEffectModel,
        // using this pose and buffer source.
        WanderingNoteRenderer.renderEffectModel(model, pose, buffers);
        pose.m_85849_();
    }

    /**
     * Smoothstep: clamps x to 0..1 and returns 3x²-2x³, easing in and out; smooth(0.25) = 0.15625
     * and smooth(0.5) = 0.5. The clamp lets callers pass raw ratios that run outside the range.
     */
    private static float smooth(float x) {
        x = Math.max(0.0F, Math.min(1.0F, x));
        return x * x * (3.0F - 2.0F * x);
    }

    // ------------------------------------------------------ client tick

    /**
     * Once per client tick: drops expired effects and spawns the dust around the
     * portals and along the ballad ring.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Does its work once per tick, in the END phase, and only when something is queued.
        if (event.phase != TickEvent.Phase.END || EFFECTS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // Without a level there is no counter to compare start against, so the whole list is
            // dropped.
            EFFECTS.clear();
            return;
        }
        long now = level.m_46467_();
        // Removes expired effects and any whose start is more than 40 ticks ahead of the counter,
        // which would otherwise sit in the list without being drawn.
        EFFECTS.removeIf(e -> now > e.end() || now < e.start - 40L);
        for (Effect e : EFFECTS) {
            long age = now - e.start;
            // Portal dust at both ends on every third tick of the effect's age, for as long as the
            // tunnel lives.
            if (e.kind == 0 && age % 3L == 0L) {
                // Subtle swirling dust around each floating portal.
                swirl(level, e.origin);
                swirl(level, e.target);
            }
            // Ballad dust every second tick while the ring grows, placed on the same radius the
            // renderer uses, computed from whole ticks only.
            if (e.kind == 2 && age < BALLAD_TICKS && age % 2L == 0L) {
                float tt = age / (float) BALLAD_TICKS;
                double R = 0.5D + (e.value0 - 0.5D) * smooth(tt);
                for (int i = 0; i < 10; i++) {
                    // Ten gold puffs at angles drawn from the level's f_46441_ source, placed on
                    // the ring and drifting up at 0.04.
                    double a = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                    level.m_7106_(GOLD_DUST, e.origin.f_82479_ + Math.cos(a) * R, e.origin.f_82480_ + 0.15D,
                            e.origin.f_82481_ + Math.sin(a) * R, 0.0D, 0.04D, 0.0D);
                }
            }
        }
    }

    /**
     * One dust particle 0.6 from c at an angle drawn from f_46441_, with its colour and height
     * offset also drawn from that source.
     */
    private static void swirl(ClientLevel level, Vec3 c) {
        double a = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        level.m_7106_(level.f_46441_.m_188499_() ? GOLD_DUST : PINK_DUST,
                c.f_82479_ + Math.cos(a) * 0.6D, c.f_82480_ + (level.f_46441_.m_188500_() - 0.5D) * 1.4D,
                c.f_82481_ + Math.sin(a) * 0.6D, 0.0D, 0.02D, 0.0D);
        if (level.f_46441_.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123758_, c.f_82479_, c.f_82480_ + 0.8D, c.f_82481_,
                    0.35D + level.f_46441_.m_188500_() * 0.1D, 0.0D, 0.0D);
        }
    }

    /**
     * n particles at angles 2π/n apart, so 14 puffs are about 25.7 degrees apart, each pushed
     * outward horizontally at 0.18.
     */
    private static void burst(ClientLevel level, Vec3 c, DustParticleOptions dust, int n) {
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2.0D * i / n;
            level.m_7106_(dust, c.f_82479_, c.f_82480_, c.f_82481_, Math.cos(a) * 0.18D,
                    (level.f_46441_.m_188500_() - 0.3D) * 0.15D, Math.sin(a) * 0.18D);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps effects stamped with the old level's counter out of the next
        // session.
        EFFECTS.clear();
    }
}
