/*
 * Keeps a client-side list of timed spell effects and per-player charge flourishes, and draws them
 * each frame as billboard glows, flat rings, beams, stars and crystals, with vanilla particles
 * alongside. receive turns a packet's kind, entity ids, position and float parameters into an Fx.
 * It sets the end time per kind, spawns the one-off particles and can cut short a matching
 * sustained effect; onCastState does the same job for charges. onRenderLevel draws every live
 * entry in several passes, one per vertex buffer, and each frame is worked out from the
 * world-clock time since the entry began. onClientTick removes expired entries and emits per-tick
 * particles, and both static lists are emptied when the level is gone or the player logs out.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side rendering for the Arcane spells. Effects received from the server are
 * recorded with their start time on the world clock and animated locally in the
 * after-particles pass; cast-state updates drive a charge flourish at the caster's hand.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class ArcaneSpellClientEffects {
    /** Palette colours. */
    private static final float MA_R = 0.78f, MA_G = 0.45f, MA_B = 1f; // mauve
    private static final float RO_R = 1f, RO_G = 0.55f, RO_B = 0.9f;  // rose
    private static final float LI_R = 0.86f, LI_G = 0.76f, LI_B = 1f; // lilac
    private static final float VI_R = 0.55f, VI_G = 0.30f, VI_B = 1f; // violet
    /**
     * Shared dust options, reused for every dust particle spawned in this class.
     */
    private static final DustParticleOptions DUST_MAUVE = new DustParticleOptions(
            new Vector3f(MA_R, MA_G, MA_B), 0.9f);
    private static final DustParticleOptions DUST_ROSE = new DustParticleOptions(
            new Vector3f(RO_R, RO_G, RO_B), 0.8f);

    /**
     * One received effect: its kind, its active window from t0 to t1 on the world clock, the
     * packet's entity ids, position and float parameters, and a seed. Only t1, the last centre and
     * popped change after construction.
     */
    private static final class Fx {
        final byte kind;
        final float t0;     // world seconds
        float t1;           // mutable: a later packet can end it early
        /**
         * What each index means depends on the kind: kind 43 flies from ids[0] to ids[1], kind 41
         * marks every id from index 1, and kinds 47 and 48 use them all.
         */
        final int[] ids;
        final float x, y, z;
        /**
         * Per-kind float parameters, read through f(i, def) so a short packet falls back to
         * defaults.
         */
        final float[] f;
        /**
         * Fixed for the life of the entry, so seeded jitter, arcs and orbit speeds stay the same
         * on every frame.
         */
        final long seed;
        float lx, ly, lz;   // last centre, for entity FX that outlive their entity
        boolean popped;     // delivery-moment one-shots (missile pop)

        Fx(byte kind, float t0, float t1, int[] ids, float x, float y, float z, float[] f,
           long seed) {
            this.kind = kind; this.t0 = t0; this.t1 = t1; this.ids = ids;
            this.x = x; this.y = y; this.z = z; this.f = f; this.seed = seed;
            // The last-centre cache starts at the packet position, which is what center() reports
            // if the entity is never found.
            this.lx = x; this.ly = y; this.lz = z;
        }

        /**
         * Returns def when the packet sent fewer values; an empty array, for example, makes
         * drawBlastGlow use scale 1.
         */
        float f(int i, float def) {
            return i < f.length ? f[i] : def;
        }
    }

    /** Drives the charge flourish at a caster's hand. */
    private record Charge(UUID player, float t0, float t1, boolean big) {}

    /**
     * Live effects in arrival order. receive adds to it, render and tick read it, and only
     * onClientTick, logout or a missing level remove entries.
     */
    private static final List<Fx> FX = new ArrayList<>();
    /**
     * Holds at most one entry per player, because onCastState removes the old one first.
     */
    private static final List<Charge> CHARGES = new ArrayList<>();
    /**
     * Mixed into each seed so that two effects at the same x and z still get different seeds.
     */
    private static int counter;

    private ArcaneSpellClientEffects() {}

    /** Game time, in ticks, that now() counts from; moved only while both lists are empty. */
    private static long base;

    /** World time in seconds since base. */
    private static float now(float partial) {
        // With no level loaded the clock reads 0.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return 0f;
        if (FX.isEmpty() && CHARGES.isEmpty()) base = level.m_46467_();
        // Adds partial to the ticks since base and divides by 20: 200 at partial 0.5 gives
        // 10.025 s.
        return ((level.m_46467_() - base) + partial) / 20f;
    }

    // ---------- receive ----------

    public static void receive(byte kind, int[] ids, double x, double y, double z, float[] f) {
        // Uses partial 0, so t0 falls on a tick boundary and matches the clock the tick sweep
        // uses.
        float t = now(0f);
        // Lifetime per kind, mostly a packet value plus a tail for fade-out. Kind 43 with f[0] =
        // 0.45 lives 0.75 s, the last 0.3 s being the impact pop; kind 47 with f[1] = 3 lives 3.15
        // s.
        float life = switch (kind) {
            case 40 -> (f.length > 0 ? f[0] : 0.4f) + 0.1f;
            case 41 -> 0.9f;
            case 42 -> 0.9f;
            case 43 -> (f.length > 0 ? f[0] : 0.45f) + 0.3f;
            case 44 -> f.length > 0 ? f[0] : 2.5f;
            case 45 -> orbLife(f) + 0.15f;
            case 46 -> 0.45f;
            case 47 -> (f.length > 1 ? f[1] : 3f) + 0.15f;
            case 48 -> 0.8f;
            case 49 -> (f.length > 2 ? f[2] : 3f) + 0.1f;
            case 50 -> 1.1f;
            case 51 -> (f.length > 3 ? f[3] : 3f) + 0.9f;
            default -> 0f;
        };
        // Unknown kinds, and known kinds whose packet value makes the life zero or negative, are
        // dropped without a trace.
        if (life <= 0f) {
            return;
        }
        // The seed is the bit pattern of a position mix, XORed with a running counter.
        Fx fx = new Fx(kind, t, t + life, ids, (float) x, (float) y, (float) z, f,
                Double.doubleToLongBits(x * 13 + z * 7) ^ (counter++));
        // One-off particles are spawned here, once per packet, not in the tick pass.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            spawnOnReceive(level, fx);
        }
        // Break/collapse packets end their sustained partner immediately.
        if (kind == 48 || kind == 50) {
            // Kind 48 ends kind 47 and kind 50 ends kind 49. Every partner within 0.5 on both x
            // and z is cut, whatever its y.
            byte ends = kind == 48 ? (byte) 47 : (byte) 49;
            for (Fx other : FX) {
                if (other.kind == ends && Math.abs(other.x - fx.x) < 0.5f
                        && Math.abs(other.z - fx.z) < 0.5f) {
                    // Math.min can only shorten: t1 becomes now, so drawing stops this frame and
                    // the next tick sweep removes the entry.
                    other.t1 = Math.min(other.t1, t);
                }
            }
        }
        // The break packet is still added and plays its own short animation.
        FX.add(fx);
    }

    /** Seconds the orb travels, doubled when it comes back. */
    private static float orbLife(float[] f) {
        // Speed is floored at 0.5 so the division can't blow up. The defaults give 18 / 4.2 ≈ 4.29
        // s, or ≈ 8.57 s when f[5] > 0.5, before receive adds 0.15.
        float speed = f.length > 3 ? Math.max(0.5f, f[3]) : 4.2f;
        float length = f.length > 4 ? f[4] : 18f;
        boolean back = f.length > 5 && f[5] > 0.5f;
        return length / speed * (back ? 2f : 1f);
    }

    // ---------- cast state (charge only) ----------

    public static void onCastState(UUID caster, String spellId, int durationTicks, boolean start) {
        // Every update first drops the caster's current charge, so a stop, a new cast or an
        // unlisted spell all end the old flourish.
        CHARGES.removeIf(c -> c.player.equals(caster));
        if (!start || durationTicks <= 0) {
            return;
        }
        // big only enlarges the glow in drawCharge.
        boolean big = "singularity".equals(spellId) || "time_stasis".equals(spellId);
        if (!big && !"arcane_blast".equals(spellId) && !"arcane_orb".equals(spellId)) {
            return; // only these spells get a charge flourish
        }
        float t = now(0f);
        // Ends 0.05 s after the cast duration: 40 ticks starting at t = 10 gives t1 = 12.05.
        CHARGES.add(new Charge(caster, t, t + durationTicks / 20f + 0.05f, big));
    }

    // ---------- rendering ----------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only in the after-particles stage, and skips all buffer work when nothing is live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (FX.isEmpty() && CHARGES.isEmpty())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        // Render time includes partial, so animations move between ticks; it can run slightly
        // ahead of the tick sweep's time.
        float partial = event.getPartialTick();
        float t = now(partial);
        Vec3 cam = event.getCamera().m_90583_();
        Quaternionf rot = event.getCamera().m_253121_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        pose.m_85836_();
        // Shifts the pose by the negated camera position so every helper can take absolute world
        // coordinates. The stack entry pushed just above is popped at the end.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        // The camera position, passed to beams as their view point.
        float ex = (float) cam.f_82479_, ey = (float) cam.f_82480_, ez = (float) cam.f_82481_;

        // Solid crystals around the held entities.
        {
            // Passes are grouped by vertex consumer: one consumer per material, and every kind
            // that uses it draws in turn. The buffer-source call at the end runs after all passes.
            VertexConsumer solid = FrostMeshes.translucent(buffers, FrostMeshes.WHITE);
            for (Fx fx : FX) {
                // Each pass checks the active window again, because a break packet may already
                // have lowered t1 while the entry is still in the list.
                if (t < fx.t0 || t > fx.t1 || fx.kind != 47) {
                    continue;
                }
                drawCrystals(level, pose.m_85850_(), solid, fx, t, partial);
            }
        }

        // Dark core of the void effect.
        VertexConsumer dark = FrostMeshes.translucent(buffers, FrostMeshes.GLOW);
        // The void core is drawn here, before its halo, which comes in the glow pass.
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1 || fx.kind != 49) {
                continue;
            }
            drawVoidCore(pose, rot, dark, fx, t);
        }

        VertexConsumer glow = FrostMeshes.light(buffers, FrostMeshes.GLOW);
        // Charges have no window check here: the tick sweep removes them after t1, and a charge
        // whose player is absent draws nothing.
        for (Charge ch : CHARGES) {
            drawCharge(level, pose, rot, glow, ch, t, partial);
        }
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1) {
                continue;
            }
            switch (fx.kind) {
                case 41 -> drawBlastGlow(pose, rot, glow, fx, t);
                case 42 -> drawTransferGlow(pose, rot, glow, fx, t);
                case 43 -> drawMissile(level, pose, rot, glow, fx, t, partial);
                case 44 -> drawChannel(level, pose, rot, glow, fx, t, partial);
                case 45 -> drawOrb(pose, rot, glow, fx, t);
                // Kind 46 is a 0.45 s pop at the packet position, matching its 0.45 s life.
                case 46 -> drawPop(pose, rot, glow, fx.x, fx.y, fx.z,
                        t - fx.t0, 0.45f, 1.4f);
                // Kind 48 pops 1.2 above its position, sized at f[0] (default 3.5) times 1.6, over
                // 0.7 s of its 0.8 s life.
                case 48 -> drawPop(pose, rot, glow, fx.x, fx.y + 1.2f, fx.z,
                        t - fx.t0, 0.7f, fx.f(0, 3.5f) * 1.6f);
                case 49 -> drawVoidHalo(pose, rot, glow, fx, t);
                default -> {
                }
            }
        }

        // Flat rings.
        VertexConsumer ring = FrostMeshes.light(buffers, FrostMeshes.RING);
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1) {
                continue;
            }
            switch (fx.kind) {
                case 40 -> drawBlastMark(level, pose.m_85850_(), ring, fx, t, partial);
                case 41 -> drawBlastRing(pose.m_85850_(), ring, fx, t);
                case 42 -> drawTransferTrap(pose.m_85850_(), ring, fx, t);
                case 47 -> drawDialRings(pose.m_85850_(), ring, fx, t);
                // The kind 48 shock ring grows from f[0] to f[0] + 3.
                case 48 -> drawShockRing(pose.m_85850_(), ring, fx.x, fx.y, fx.z,
                        fx.f(0, 3.5f), fx.f(0, 3.5f) + 3f, t - fx.t0, 0.7f);
                case 49 -> drawSuction(pose.m_85850_(), ring, fx, t);
                // Kind 50 draws two shock rings; the second starts 0.15 s later and only grows to
                // r + 1. Both end within the 1.1 s life, at 0.8 s and 0.95 s.
                case 50 -> {
                    float r = fx.f(0, 4f);
                    drawShockRing(pose.m_85850_(), ring, fx.x, fx.y, fx.z, 0.5f, r + 2.5f, t - fx.t0, 0.8f);
                    drawShockRing(pose.m_85850_(), ring, fx.x, fx.y, fx.z, 0.3f, r + 1f, t - fx.t0 - 0.15f, 0.8f);
                }
                default -> {
                }
            }
        }

        // Beams and streaks.
        VertexConsumer streak = FrostMeshes.light(buffers, FrostMeshes.STREAK);
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1) {
                continue;
            }
            switch (fx.kind) {
                case 41 -> drawShardLines(level, pose.m_85850_(), streak, fx, t,
                        ex, ey, ez, partial);
                case 42 -> drawTransferTrail(pose.m_85850_(), streak, fx, t, ex, ey, ez);
                case 47 -> drawDialHands(pose.m_85850_(), streak, fx, t);
                case 49 -> drawInflow(pose.m_85850_(), streak, fx, t, ex, ey, ez);
                case 51 -> drawConvTrail(pose.m_85850_(), streak, fx, t);
                default -> {
                }
            }
        }

        // Star flares.
        VertexConsumer star = FrostMeshes.light(buffers, FrostMeshes.STAR);
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1) {
                continue;
            }
            switch (fx.kind) {
                case 41 -> drawBlastStar(level, pose, rot, star, fx, t, partial);
                case 45 -> drawOrbStar(pose, rot, star, fx, t);
                // The star shrinks linearly from 1.2 to 0 over the 0.45 s life.
                case 46 -> starAt(pose, rot, star, fx.x, fx.y, fx.z,
                        1.2f * (1f - (t - fx.t0) / 0.45f), t * 3f, 1f);
                case 48 -> drawBreakStars(level, pose, rot, star, fx, t, partial);
                default -> {
                }
            }
        }

        // Bright core of the orb.
        VertexConsumer core = FrostMeshes.light(buffers, FrostMeshes.CORE);
        for (Fx fx : FX) {
            if (t < fx.t0 || t > fx.t1 || fx.kind != 45) {
                continue;
            }
            // orbPos returns the shared ORB array, so its values are read before any other call.
            float[] p = orbPos(fx, t);
            // Core size grows with the orb radius f[6]; the default 1.5 gives 1.2.
            FrostMeshes.billboard(core, pose, rot, p[0], p[1], p[2], 0.75f + fx.f(6, 1.5f) * 0.3f,
                    t * 2f, LI_R, LI_G, LI_B);
        }

        // Pops the stack entry that holds the camera shift.
        pose.m_85849_();
        buffers.m_109911_();
    }

    // ---------- helpers ----------

    private static final float[] TMP = new float[3];

    /**
     * Writes the centre of ids[index] into out, 0.55 of its height above its y, and returns true.
     * If the index is out of range or the entity is absent, it writes the cached last centre and
     * returns false. Every found entity refreshes that cache, so a missing entity falls back to the
     * last centre found or to the packet position.
     */
    private static boolean center(ClientLevel level, Fx fx, int index, float partial, float[] out) {
        Entity e = index < fx.ids.length ? level.m_6815_(fx.ids[index]) : null;
        if (e == null) {
            out[0] = fx.lx; out[1] = fx.ly; out[2] = fx.lz;
            return false;
        }
        out[0] = (float) Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
        out[1] = (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) + e.m_20206_() * 0.55f;
        out[2] = (float) Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
        fx.lx = out[0]; fx.ly = out[1]; fx.lz = out[2];
        return true;
    }

    /** A player's casting hand, or the body centre for other entities. */
    private static void hand(Entity e, float partial, float[] out) {
        float x = (float) Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
        float y = (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
        float z = (float) Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
        if (e instanceof Player p) {
            // Body yaw in degrees, turned into radians by the π/180 factor.
            float yaw = Mth.m_14179_(partial, p.f_20884_, p.f_20883_) * 0.017453292f;
            float fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
            // The hand sits 0.55 along the yaw heading and 0.38 across it, 1.25 above the entity's
            // y.
            out[0] = x + fx * 0.55f - fz * 0.38f;
            out[1] = y + 1.25f;
            out[2] = z + fz * 0.55f + fx * 0.38f;
            return;
        }
        // Non-players use the same point as center(): 0.55 of the height above y.
        out[0] = x;
        out[1] = y + e.m_20206_() * 0.55f;
        out[2] = z;
    }

    private static void glowAt(PoseStack pose, Quaternionf rot, VertexConsumer vc,
                               float x, float y, float z, float size, float a, float r, float g, float b) {
        // Skips near-invisible or tiny quads. a scales the colour itself, so fading is done by
        // darkening the colour.
        if (a <= 0.01f || size <= 0.01f) {
            return;
        }
        FrostMeshes.billboard(vc, pose, rot, x, y, z, size, 0f, r * a, g * a, b * a);
    }

    private static void starAt(PoseStack pose, Quaternionf rot, VertexConsumer vc,
                               float x, float y, float z, float size, float angle, float a) {
        if (a <= 0.01f || size <= 0.01f) {
            return;
        }
        // Stars always use the rose colour.
        FrostMeshes.billboard(vc, pose, rot, x, y, z, size, angle, RO_R * a, RO_G * a, RO_B * a);
    }

    private static void ringAt(PoseStack.Pose p, VertexConsumer vc, float x, float y, float z,
                               float radius, float angleDeg, float a, float r, float g, float b) {
        if (a <= 0.01f || radius <= 0.01f) {
            return;
        }
        FrostMeshes.flat(vc, p, x, y, z, radius, angleDeg, r * a, g * a, b * a);
    }

    private static void groundLine(PoseStack.Pose p, VertexConsumer vc, float ax, float az,
                                   float bx, float bz, float y, float width, float a,
                                   float r, float g, float b) {
        if (a <= 0.01f) {
            return;
        }
        // Other beams pass the camera position as their view point; a ground line passes a point
        // 50 above its own midpoint instead, with both ends at the same y.
        FrostMeshes.beam(vc, p, ax, y, az, bx, y, bz, (ax + bx) * 0.5f, y + 50f,
                (az + bz) * 0.5f, width, r * a, g * a, b * a);
    }

    // ---------- The FX ----------

    private static void drawCharge(ClientLevel level, PoseStack pose, Quaternionf rot,
                                   VertexConsumer vc, Charge ch, float t, float partial) {
        // The charge draws only while the caster is present in this level.
        Player player = level.m_46003_(ch.player);
        if (player == null) {
            return;
        }
        hand(player, partial, TMP);
        // k is progress through the charge, with the duration floored at 0.05 s. The size is 0.4
        // of full at k = 0 and full at k = 1; full is 0.55, or 0.9 for big spells.
        float k = FrostMeshes.smooth((t - ch.t0) / Math.max(0.05f, ch.t1 - ch.t0));
        float size = (ch.big ? 0.9f : 0.55f) * (0.4f + 0.6f * k);
        glowAt(pose, rot, vc, TMP[0], TMP[1], TMP[2], size * (1f + 0.15f * Mth.m_14031_(t * 18f)),
                0.9f, MA_R, MA_G, MA_B);
        // Inhaled motes spiralling in.
        for (int i = 0; i < 4; i++) {
            // Four motes, a quarter turn apart.
            float a = t * 5f + i * 1.5707964f;
            // The radius falls from 0.9 of the size to zero as the fraction wraps, then jumps
            // back, so each mote keeps closing in; the 0.25 step staggers them.
            float r = size * 0.9f * (1f - ((t * 1.7f + i * 0.25f) % 1f));
            glowAt(pose, rot, vc, TMP[0] + Mth.m_14089_(a) * r, TMP[1] + Mth.m_14031_(a * 1.3f) * r * 0.5f,
                    TMP[2] + Mth.m_14031_(a) * r, 0.18f, 0.8f, RO_R, RO_G, RO_B);
        }
    }

    private static void drawBlastMark(ClientLevel level, PoseStack.Pose p, VertexConsumer vc,
                                      Fx fx, float t, float partial) {
        // Follows ids[0] when it exists, otherwise stays at the packet position, lifted 0.06.
        Entity e = fx.ids.length > 0 ? level.m_6815_(fx.ids[0]) : null;
        float x = e != null ? (float) Mth.m_14139_(partial, e.f_19854_, e.m_20185_()) : fx.x;
        float y = (e != null ? (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_()) : fx.y) + 0.06f;
        float z = e != null ? (float) Mth.m_14139_(partial, e.f_19856_, e.m_20189_()) : fx.z;
        float age = t - fx.t0;
        // dur is the whole life, f[0] + 0.1, floored at 0.1.
        float dur = Math.max(0.1f, fx.t1 - fx.t0);
        // Grows over the first 0.3 s, or the whole life if that is shorter, and fades over the
        // last 0.12 s. The radius is f[1], default 1.3.
        float grow = FrostMeshes.smooth(age / Math.min(0.3f, dur));
        float fade = 1f - FrostMeshes.smooth((age - dur + 0.12f) / 0.12f);
        float r = fx.f(1, 1.3f) * grow;
        // Two rings turning opposite ways.
        ringAt(p, vc, x, y, z, r, age * 90f, 0.85f * fade, MA_R, MA_G, MA_B);
        ringAt(p, vc, x, y + 0.01f, z, r * 0.62f, -age * 140f, 0.7f * fade, RO_R, RO_G, RO_B);
        // Eight small rings spaced evenly at 0.82 of the radius, each twinkling with its own
        // phase.
        for (int i = 0; i < 8; i++) {
            float a = age * 1.6f + i * 6.2831855f / 8f;
            ringAt(p, vc, x + Mth.m_14089_(a) * r * 0.82f, y + 0.02f, z + Mth.m_14031_(a) * r * 0.82f, 0.12f * grow,
                    age * 200f, 0.9f * fade * (0.6f + 0.4f * Mth.m_14031_(t * 9f + i)), LI_R, LI_G, LI_B);
        }
    }

    private static void drawBlastGlow(PoseStack pose, Quaternionf rot, VertexConsumer vc, Fx fx, float t) {
        float age = t - fx.t0;
        // f[0] scales the whole blast. The outer glow expands from 0.8 to 3.0 times that over 0.25
        // s while a white core pulses over 0.3 s.
        float s = fx.f(0, 1f);
        float k = FrostMeshes.pulse(t, fx.t0, 0.55f);
        glowAt(pose, rot, vc, fx.x, fx.y, fx.z, (0.8f + 2.2f * FrostMeshes.smooth(age / 0.25f)) * s,
                k, MA_R, MA_G, MA_B);
        glowAt(pose, rot, vc, fx.x, fx.y, fx.z, 1f * s, FrostMeshes.pulse(t, fx.t0, 0.3f),
                1f, 0.9f, 1f);
    }

    private static void drawBlastRing(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        float age = t - fx.t0;
        float s = fx.f(0, 1f);
        ringAt(p, vc, fx.x, fx.y, fx.z, (0.4f + 2.0f * FrostMeshes.smooth(age / 0.45f)) * s,
                age * 60f, FrostMeshes.pulse(t, fx.t0, 0.6f), RO_R, RO_G, RO_B);
        // Optional lower ring, sized by f[1].
        float shards = fx.f(1, 0f);
        if (shards > 0f) {
            ringAt(p, vc, fx.x, fx.y - 0.6f, fx.z,
                    shards * FrostMeshes.smooth(age / 0.3f), -age * 80f,
                    0.6f * FrostMeshes.pulse(t, fx.t0 + 0.05f, 0.6f), MA_R, MA_G, MA_B);
        }
    }

    private static void drawBlastStar(ClientLevel level, PoseStack pose, Quaternionf rot,
                                      VertexConsumer vc, Fx fx, float t, float partial) {
        float s = fx.f(0, 1f);
        starAt(pose, rot, vc, fx.x, fx.y, fx.z, 2.4f * s * (0.5f + 0.5f * FrostMeshes.smooth((t - fx.t0) / 0.15f)),
                t * 2.5f, FrostMeshes.pulse(t, fx.t0, 0.45f));
        // Stars start at index 1, so ids[0] gets none here. These positions use the current
        // coordinates, with no partial.
        for (int i = 1; i < fx.ids.length; i++) {
            Entity e = level.m_6815_(fx.ids[i]);
            if (e == null) {
                continue;
            }
            float k = FrostMeshes.pulse(t, fx.t0 + 0.08f, 0.4f);
            starAt(pose, rot, vc, (float) e.m_20185_(), (float) e.m_20186_() + e.m_20206_() * 0.55f,
                    (float) e.m_20189_(), 0.9f, t * 4f + i, k);
        }
    }

    private static void drawShardLines(ClientLevel level, PoseStack.Pose p, VertexConsumer vc,
                                       Fx fx, float t, float ex, float ey, float ez, float partial) {
        // Lines run from the packet position to each id from index 1, so fewer than two ids draws
        // nothing.
        if (fx.ids.length < 2) {
            return;
        }
        float k = FrostMeshes.pulse(t, fx.t0, 0.35f);
        if (k <= 0.01f) {
            return;
        }
        for (int i = 1; i < fx.ids.length; i++) {
            Entity e = level.m_6815_(fx.ids[i]);
            if (e == null) {
                continue;
            }
            float bx = (float) e.m_20185_(), by = (float) e.m_20186_() + e.m_20206_() * 0.55f, bz = (float) e.m_20189_();
            FrostMeshes.beam(vc, p, fx.x, fx.y, fx.z, bx, by, bz, ex, ey, ez, 0.35f,
                    1f * k, 0.55f * k, 0.9f * k);
        }
    }

    private static void drawTransferTrail(PoseStack.Pose p, VertexConsumer vc, Fx fx,
                                          float t, float ex, float ey, float ez) {
        float k = FrostMeshes.pulse(t, fx.t0, 0.5f);
        if (k <= 0.01f) {
            return;
        }
        // f[0..2] is the offset from the origin to the far end.
        float bx = fx.x + fx.f(0, 0f), by = fx.y + fx.f(1, 0f), bz = fx.z + fx.f(2, 0f);
        // Two beams on the same path, 1 above both ends: a wide mauve one and a narrow near-white
        // one over it.
        FrostMeshes.beam(vc, p, fx.x, fx.y + 1f, fx.z, bx, by + 1f, bz, ex, ey, ez, 1.1f,
                0.78f * k, 0.45f * k, 1f * k);
        FrostMeshes.beam(vc, p, fx.x, fx.y + 1f, fx.z, bx, by + 1f, bz, ex, ey, ez, 0.35f,
                1f * k, 0.9f * k, 1f * k);
    }

    private static void drawTransferGlow(PoseStack pose, Quaternionf rot, VertexConsumer vc, Fx fx, float t) {
        float bx = fx.x + fx.f(0, 0f), by = fx.y + fx.f(1, 0f), bz = fx.z + fx.f(2, 0f);
        float age = t - fx.t0;
        int motes = 10;
        for (int i = 0; i < motes; i++) {
            // Ten motes spread evenly from u = 0.05 to 0.95 along the path, each delayed by u ×
            // 0.12 s, so they light up from origin to far end.
            float u = (i + 0.5f) / motes;
            float a = FrostMeshes.pulse(t, fx.t0 + u * 0.12f, 0.6f);
            // The jitter comes from the seed, so each mote keeps its offset across frames; age ×
            // 0.4 then lifts them all over time.
            float jx = (FrostMeshes.rand(fx.seed, i, 0) - 0.5f) * 0.6f;
            float jy = FrostMeshes.rand(fx.seed, i, 1) * 1.6f;
            float jz = (FrostMeshes.rand(fx.seed, i, 2) - 0.5f) * 0.6f;
            glowAt(pose, rot, vc, Mth.m_14179_(u, fx.x, bx) + jx, Mth.m_14179_(u, fx.y, by) + 0.2f + jy + age * 0.4f,
                    Mth.m_14179_(u, fx.z, bz) + jz, 0.25f, a, LI_R, LI_G, LI_B);
        }
        // Arrival pool at the far end.
        glowAt(pose, rot, vc, bx, by + 1f, bz, 1.8f, FrostMeshes.pulse(t, fx.t0, 0.4f), MA_R, MA_G, MA_B);
        // Glow at the origin, held longer when f[3] marks a trap.
        boolean trap = fx.f(3, 0f) > 0.5f;
        // With a trap, the origin glow holds at 0.7 for the first 0.45 s and then pulses from that
        // moment. Without one it makes a single pulse from the start at 0.6 strength.
        float img = trap ? (age < 0.45f ? 0.7f : FrostMeshes.pulse(t, fx.t0 + 0.45f, 0.3f) * 1.2f)
                : FrostMeshes.pulse(t, fx.t0, 0.5f) * 0.6f;
        glowAt(pose, rot, vc, fx.x, fx.y + 1f, fx.z, 1.3f, img, VI_R, VI_G, VI_B);
        glowAt(pose, rot, vc, fx.x, fx.y + 0.4f, fx.z, 1.0f, img * 0.7f, VI_R, VI_G, VI_B);
    }

    private static void drawTransferTrap(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        if (fx.f(3, 0f) <= 0.5f) {
            return;
        }
        float r = fx.f(4, 2.5f);
        // Starts 0.45 s after t0, when the held trap glow gives way. The radius f[4] (default 2.5)
        // opens from 0.3 to full over 0.2 s.
        float age = t - fx.t0 - 0.45f;
        if (age < 0f) {
            return;
        }
        ringAt(p, vc, fx.x, fx.y + 0.06f, fx.z, r * (0.3f + 0.7f * FrostMeshes.smooth(age / 0.2f)),
                age * 70f, FrostMeshes.pulse(t, fx.t0 + 0.45f, 0.45f), RO_R, RO_G, RO_B);
    }

    /**
     * Scratch endpoints that drawMissile fills before calling missileAt. They are shared by every
     * missile and hold good only within one call.
     */
    private static final float[] FROM = new float[3];
    private static final float[] TO = new float[3];

    /** Mote position along the missile's arc, u in [0,1]. */
    private static void missileAt(Fx fx, float u, float[] out) {
        // sx, sz is the horizontal unit perpendicular to the path; the 1e-4 stops a purely
        // vertical path from dividing by zero.
        float dx = TO[0] - FROM[0], dy = TO[1] - FROM[1], dz = TO[2] - FROM[2];
        float h = Mth.m_14116_(dx * dx + dz * dz) + 1e-4f;
        float sx = -dz / h, sz = dx / h;
        // Even f[1] bows to one side and odd to the other, so missiles numbered in a volley
        // alternate. The bow size, lift and wave phase come from the seed and stay fixed for each
        // missile.
        float side = ((int) fx.f(1, 0f) % 2 == 0 ? 1f : -1f)
                * (0.6f + 0.6f * FrostMeshes.rand(fx.seed, 1, 0));
        float lift = 0.4f + 0.8f * FrostMeshes.rand(fx.seed, 1, 1);
        float bow = Mth.m_14031_(u * 3.1415927f);
        float wave = Mth.m_14031_(u * 3.1415927f * 3f + FrostMeshes.rand(fx.seed, 1, 2) * 6f) * 0.15f * bow;
        out[0] = FROM[0] + dx * u + sx * (side * bow + wave);
        out[1] = FROM[1] + dy * u + lift * bow;
        out[2] = FROM[2] + dz * u + sz * (side * bow + wave);
    }

    private static void drawMissile(ClientLevel level, PoseStack pose, Quaternionf rot,
                                    VertexConsumer vc, Fx fx, float t, float partial) {
        Entity from = fx.ids.length > 0 ? level.m_6815_(fx.ids[0]) : null;
        if (from != null) {
            if (fx.f(2, 0f) > 0.5f) { // f[2] set: launch from the body centre instead of the hand
                FROM[0] = (float) from.m_20185_();
                FROM[1] = (float) from.m_20186_() + from.m_20206_() * 0.55f;
                FROM[2] = (float) from.m_20189_();
            } else {
                hand(from, partial, FROM);
            }
        } else {
            // If the launcher is gone, the missile starts 1.2 above the packet position.
            FROM[0] = fx.x; FROM[1] = fx.y + 1.2f; FROM[2] = fx.z;
        }
        // The target comes from ids[1]; if it is missing, center() gives the cached centre, so the
        // missile still lands somewhere.
        center(level, fx, 1, partial, TO);
        // Flight time is f[0], floored at 0.05; u is progress and goes above 1 after arrival.
        float flight = Math.max(0.05f, fx.f(0, 0.45f));
        float u = (t - fx.t0) / flight;
        if (u <= 1f) {
            // Trailing motes behind the leader, fading toward the launch point.
            for (int k = 7; k >= 0; k--) {
                // Eight motes spaced 0.045 apart in u, led by the brightest at k = 0. Alpha runs
                // from 1 down to 0.125 at k = 7, and motes not yet launched (uu < 0) are skipped.
                float uu = u - k * 0.045f;
                if (uu < 0f) {
                    continue;
                }
                missileAt(fx, uu, TMP);
                float a = 1f - k / 8f;
                glowAt(pose, rot, vc, TMP[0], TMP[1], TMP[2], (k == 0 ? 0.55f : 0.42f) * a, a,
                        k == 0 ? LI_R : MA_R, k == 0 ? LI_G : MA_G, k == 0 ? LI_B : MA_B);
            }
        } else {
            // Lingering impact pop at the target.
            float k = 1f - ((u - 1f) * flight) / 0.3f;
            // The pop lasts the 0.3 s tail that receive adds for kind 43. At 0.15 s after arrival
            // k = 0.5, giving size 1.2 at half brightness, and it grows to 1.8 as it fades out.
            glowAt(pose, rot, vc, TO[0], TO[1], TO[2], 1.2f * (1.5f - k), k, RO_R, RO_G, RO_B);
        }
    }

    private static void drawChannel(ClientLevel level, PoseStack pose, Quaternionf rot,
                                    VertexConsumer vc, Fx fx, float t, float partial) {
        // The channel is anchored to the entity's hand each frame, so without the entity there is
        // nothing to draw.
        Entity e = fx.ids.length > 0 ? level.m_6815_(fx.ids[0]) : null;
        if (e == null) {
            return;
        }
        hand(e, partial, TMP);
        float age = t - fx.t0;
        // Fades over the last 0.2 s before t1, so a shortened life also fades.
        float fade = 1f - FrostMeshes.smooth((t - fx.t1 + 0.2f) / 0.2f);
        glowAt(pose, rot, vc, TMP[0], TMP[1], TMP[2], 0.6f + 0.1f * Mth.m_14031_(age * 20f),
                0.9f * fade, MA_R, MA_G, MA_B);
        // Six motes orbiting the hand.
        for (int i = 0; i < 6; i++) {
            float a = age * 6f + i * 6.2831855f / 6f;
            glowAt(pose, rot, vc, TMP[0] + Mth.m_14089_(a) * 0.45f, TMP[1] + Mth.m_14031_(a) * 0.45f, TMP[2],
                    0.16f, 0.8f * fade, RO_R, RO_G, RO_B);
        }
    }

    private static final float[] ORB = new float[3];

    /** Orb position at time t; with f[5] set it flies back after reaching its range. */
    private static float[] orbPos(Fx fx, float t) {
        // d is the distance flown. Past length it either reflects back, so length 18 and d = 20
        // gives 16, clamped at the origin, or holds at the end point.
        float speed = Math.max(0.5f, fx.f(3, 4.2f));
        float length = fx.f(4, 18f);
        float d = speed * Math.max(0f, t - fx.t0);
        if (d > length) {
            d = fx.f(5, 0f) > 0.5f ? Math.max(0f, 2f * length - d) : length;
        }
        // f[0..2] is a direction multiplied by distance, default (0, 0, 1); its length scales the
        // travel as well.
        ORB[0] = fx.x + fx.f(0, 0f) * d;
        ORB[1] = fx.y + fx.f(1, 0f) * d;
        ORB[2] = fx.z + fx.f(2, 1f) * d;
        // Returns the shared ORB array, which the next call overwrites.
        return ORB;
    }

    private static void drawOrb(PoseStack pose, Quaternionf rot, VertexConsumer vc, Fx fx, float t) {
        float radius = fx.f(6, 1.5f);
        float fade = 1f - FrostMeshes.smooth((t - fx.t1 + 0.15f) / 0.15f);
        float grow = FrostMeshes.smooth((t - fx.t0) / 0.2f);
        // Trail: a fading string of motes at earlier positions.
        for (int k = 8; k >= 1; k--) {
            // Eight earlier positions 0.05 s apart. Alpha runs from about 0.53 at k = 1 to about
            // 0.07 at k = 8, and size shrinks to 0.44 of the base at k = 8.
            float[] p = orbPos(fx, t - k * 0.05f);
            float a = (1f - k / 9f) * 0.6f * fade;
            glowAt(pose, rot, vc, p[0], p[1], p[2], (0.8f + radius * 0.8f) * (1f - k * 0.07f),
                    a, VI_R, VI_G, VI_B);
        }
        float[] p = orbPos(fx, t);
        // Copied to locals so that later calls to orbPos can't change them.
        float px = p[0], py = p[1], pz = p[2];
        float pulse = 1f + 0.07f * Mth.m_14031_(t * 14f);
        // Violet halo, mauve shell, lilac core.
        glowAt(pose, rot, vc, px, py, pz, (1f + radius * 1.9f) * grow * pulse, 0.45f * fade, VI_R, VI_G, VI_B);
        glowAt(pose, rot, vc, px, py, pz, (1.1f + radius * 1.4f) * grow * pulse, 1f * fade, MA_R, MA_G, MA_B);
        glowAt(pose, rot, vc, px, py, pz, (0.7f + radius * 0.8f) * grow, 1f * fade, LI_R, LI_G, LI_B);
        // Outer orbiting motes.
        for (int i = 0; i < 8; i++) {
            float a = t * 4f + i * 6.2831855f / 8f;
            // The orbit radius grows with f[6]; the default 1.5 gives 1.3.
            float r = 0.55f + radius * 0.5f;
            glowAt(pose, rot, vc, px + Mth.m_14089_(a) * r, py + Mth.m_14031_(a * 2f) * 0.3f, pz + Mth.m_14031_(a) * r,
                    0.3f, 0.95f * fade, RO_R, RO_G, RO_B);
        }
        // Inner motes on a tilted orbit, turning the other way.
        for (int i = 0; i < 6; i++) {
            float a = -t * 3f + i * 6.2831855f / 6f;
            float r = 0.35f + radius * 0.35f;
            glowAt(pose, rot, vc, px + Mth.m_14089_(a) * r * 0.4f, py + Mth.m_14089_(a) * r,
                    pz + Mth.m_14031_(a) * r, 0.22f, 0.85f * fade, LI_R, LI_G, LI_B);
        }
    }

    private static void drawOrbStar(PoseStack pose, Quaternionf rot, VertexConsumer vc, Fx fx, float t) {
        float[] p = orbPos(fx, t);
        float fade = 1f - FrostMeshes.smooth((t - fx.t1 + 0.15f) / 0.15f);
        starAt(pose, rot, vc, p[0], p[1], p[2], 1.2f + fx.f(6, 1.5f) * 0.7f, t * 1.5f, 0.95f * fade);
    }

    private static void drawPop(PoseStack pose, Quaternionf rot, VertexConsumer vc,
                                float x, float y, float z, float age, float dur, float size) {
        // Draws nothing outside its window. k falls from 1 to 0, so the size grows from 0.6 to
        // full while brightness drops as k squared.
        if (age < 0f || age > dur) {
            return;
        }
        float k = 1f - age / dur;
        glowAt(pose, rot, vc, x, y, z, size * (0.6f + 0.4f * (1f - k)), k * k,
                MA_R, MA_G, MA_B);
    }

    private static float stasisFade(Fx fx, float t) {
        // Fades in over 0.25 s and out over the last 0.15 s before t1; the dial rings and the
        // hands share it.
        return FrostMeshes.smooth((t - fx.t0) / 0.25f) * (1f - FrostMeshes.smooth((t - fx.t1 + 0.15f) / 0.15f));
    }

    private static void drawDialRings(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        float r = fx.f(0, 3.5f);
        float k = stasisFade(fx, t);
        float y = fx.y + 0.06f;
        // The radius f[0] (default 3.5) opens from 0.4 to full over 0.35 s.
        float open = 0.4f + 0.6f * FrostMeshes.smooth((t - fx.t0) / 0.35f);
        ringAt(p, vc, fx.x, y, fx.z, r * open, 0, 0.75f * k, MA_R, MA_G, MA_B);
        ringAt(p, vc, fx.x, y + 0.01f, fx.z, r * 0.86f * open, 0, 0.45f * k, RO_R, RO_G, RO_B);
        ringAt(p, vc, fx.x, y + 0.02f, fx.z, r * 0.18f, (t - fx.t0) * 40f, 0.85f * k, LI_R, LI_G, LI_B);
        // Twelve tick marks round the rim, every third one larger.
        for (int j = 0; j < 12; j++) {
            float a = j * 6.2831855f / 12f;
            float rr = r * 0.92f * open;
            ringAt(p, vc, fx.x + Mth.m_14089_(a) * rr, y + 0.02f, fx.z + Mth.m_14031_(a) * rr,
                    j % 3 == 0 ? 0.2f : 0.11f, 45f, 0.8f * k, RO_R, RO_G, RO_B);
        }
        // Horizontal rings at three heights on a sphere of radius r.
        for (float h : new float[]{0.26f, 0.56f, 0.82f}) {
            float hy = h * r;
            // Ring radius at height hy on a sphere of radius r: r = 3.5 and h = 0.26 give hy =
            // 0.91 and a radius of about 3.38. The max keeps the square root real.
            float rr = Mth.m_14116_(Math.max(0f, r * r - hy * hy));
            ringAt(p, vc, fx.x, fx.y + hy, fx.z, rr, 0f, 0.3f * k, MA_R, MA_G, MA_B);
        }
    }

    private static void drawDialHands(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        float r = fx.f(0, 3.5f);
        float k = stasisFade(fx, t);
        float y = fx.y + 0.08f;
        float age = t - fx.t0;
        // end is f[1] (default 3), floored at 0.1; receive uses the same value for the life of
        // kind 47.
        float end = Math.max(0.1f, fx.f(1, 3f));
        // The hands turn at full rate until 0.8 s before the end, then at 35%. With end = 3 and
        // age = 3, slow = 2.2 + 0.8 × 0.35 = 2.48.
        float slow = age < end - 0.8f ? age : end - 0.8f + (age - end + 0.8f) * 0.35f;
        float am = -slow * 4f; // a minute hand spinning fast...
        float ah = -slow * 0.6f; // ...and an hour hand sweeping slow
        groundLine(p, vc, fx.x, fx.z, fx.x + Mth.m_14089_(am) * r * 0.8f, fx.z + Mth.m_14031_(am) * r * 0.8f,
                y, 0.22f, 0.9f * k, LI_R, LI_G, LI_B);
        groundLine(p, vc, fx.x, fx.z, fx.x + Mth.m_14089_(ah) * r * 0.5f, fx.z + Mth.m_14031_(ah) * r * 0.5f,
                y + 0.01f, 0.34f, 0.9f * k, LI_R, LI_G, LI_B);
    }

    private static void drawCrystals(ClientLevel level, PoseStack.Pose p, VertexConsumer vc,
                                     Fx fx, float t, float partial) {
        // Fades in over 0.2 s and out over the last 0.1 s. Crystal height and width scale with it,
        // so they grow out of the entity and shrink back into it.
        float k = FrostMeshes.smooth((t - fx.t0) / 0.2f) * (1f - FrostMeshes.smooth((t - fx.t1 + 0.1f) / 0.1f));
        if (k <= 0.01f) {
            return;
        }
        for (int i = 0; i < fx.ids.length; i++) {
            Entity e = level.m_6815_(fx.ids[i]);
            if (e == null) {
                continue;
            }
            float x = (float) Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
            float y = (float) Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
            float z = (float) Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
            // Sized from the entity's height and width: height 1.8 and width 0.6 at full k give
            // 2.3 and 0.66. The crystal is centred 0.42 of h above the entity's y.
            float h = (e.m_20206_() + 0.5f) * k;
            float w = (e.m_20205_() * 0.85f + 0.15f) * k;
            FrostMeshes.crystal(vc, p, x, y + h * 0.42f, z, 0, 1, 0,
                    h * 1.1f, w, 6, i * 0.7f, 0.8f, 0.62f, 1f, 0.42f, 15728880);
        }
    }

    private static void drawBreakStars(ClientLevel level, PoseStack pose, Quaternionf rot,
                                       VertexConsumer vc, Fx fx, float t, float partial) {
        float k = FrostMeshes.pulse(t, fx.t0, 0.6f);
        // Unlike kind 41, every id gets a star here, index 0 included.
        for (int i = 0; i < fx.ids.length; i++) {
            Entity e = level.m_6815_(fx.ids[i]);
            if (e != null) {
                starAt(pose, rot, vc, (float) e.m_20185_(), (float) e.m_20186_() + e.m_20206_() * 0.55f,
                        (float) e.m_20189_(), 1.6f, i + t, k);
            }
        }
    }

    private static void drawShockRing(PoseStack.Pose p, VertexConsumer vc, float x, float y, float z,
                                      float r0, float r1, float age, float dur) {
        if (age < 0f || age > dur) {
            return;
        }
        // u runs from 0 to 1 over dur. The radius eases from r0 to r1 and brightness falls as (1 −
        // u)², which is 0.25 at halfway.
        float u = age / dur;
        ringAt(p, vc, x, y + 0.07f, z, Mth.m_14179_(FrostMeshes.smooth(u), r0, r1), u * 40f,
                (1f - u) * (1f - u), RO_R, RO_G, RO_B);
    }

    private static float voidGrow(Fx fx, float t) {
        // Grows in over 0.5 s and collapses over the last 0.1 s; the core, halo, rings and streaks
        // of kind 49 all share it.
        return FrostMeshes.smooth((t - fx.t0) / 0.5f) * (1f - FrostMeshes.smooth((t - fx.t1 + 0.1f) / 0.1f));
    }

    private static void drawVoidCore(PoseStack pose, Quaternionf rot, VertexConsumer vc,
                                     Fx fx, float t) {
        float g = voidGrow(fx, t);
        if (g <= 0.01f) {
            return;
        }
        // The core sits f[1] above the position, default 3.2.
        float cy = fx.y + fx.f(1, 3.2f);
        // Near-black disc with a fully black centre.
        FrostMeshes.billboard(vc, pose, rot, fx.x, cy, fx.z, 2.0f * g, 0f,
                0.04f, 0.0f, 0.08f, 0.95f);
        // A smaller fully black disc over the near-black one. These calls pass their colour values
        // straight to billboard, not through glowAt.
        FrostMeshes.billboard(vc, pose, rot, fx.x, cy, fx.z, 1.3f * g, 0f, 0f, 0f, 0f, 1f);
    }

    private static void drawVoidHalo(PoseStack pose, Quaternionf rot, VertexConsumer vc,
                                     Fx fx, float t) {
        float g = voidGrow(fx, t);
        float cy = fx.y + fx.f(1, 3.2f);
        // Violet halo around the core.
        glowAt(pose, rot, vc, fx.x, cy, fx.z, 3.4f * g * (1f + 0.05f * Mth.m_14031_(t * 9f)),
                0.8f * g, VI_R, VI_G, VI_B);
        // Motes orbiting the core, each at its own speed, radius and height.
        for (int i = 0; i < 14; i++) {
            // Each mote's speed, radius and height come from the seed.
            float a = t * (2.2f + FrostMeshes.rand(fx.seed, i, 0)) + i * 6.2831855f / 14f;
            float r = (1.1f + 0.7f * FrostMeshes.rand(fx.seed, i, 1)) * g;
            glowAt(pose, rot, vc, fx.x + Mth.m_14089_(a) * r, cy + (FrostMeshes.rand(fx.seed, i, 2) - 0.5f) * 0.25f,
                    fx.z + Mth.m_14031_(a) * r, 0.22f, 0.85f * g, i % 2 == 0 ? RO_R : MA_R,
                    i % 2 == 0 ? RO_G : MA_G, i % 2 == 0 ? RO_B : MA_B);
        }
    }

    private static void drawSuction(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        float g = voidGrow(fx, t);
        float r = fx.f(0, 4f);
        // Ground rings shrinking toward the centre.
        for (int i = 0; i < 2; i++) {
            // Two rings half a cycle apart, each shrinking from r to 0 every 1/0.9 ≈ 1.11 s.
            float u = ((t - fx.t0) * 0.9f + i * 0.5f) % 1f;
            ringAt(p, vc, fx.x, fx.y + 0.06f + i * 0.01f, fx.z, r * (1f - u), u * 90f,
                    0.6f * g * Mth.m_14031_(u * 3.1415927f), MA_R, MA_G, MA_B);
        }
        // A fixed violet ring marks the full radius.
        ringAt(p, vc, fx.x, fx.y + 0.05f, fx.z, r, 0f, 0.35f * g, VI_R, VI_G, VI_B);
        // Counter-rotating rings around the core.
        float cy = fx.y + fx.f(1, 3.2f);
        ringAt(p, vc, fx.x, cy, fx.z, 1.7f * g, (t - fx.t0) * 160f, 0.9f * g, RO_R, RO_G, RO_B);
        ringAt(p, vc, fx.x, cy + 0.02f, fx.z, 2.3f * g, -(t - fx.t0) * 110f, 0.5f * g, MA_R, MA_G, MA_B);
    }

    private static void drawInflow(PoseStack.Pose p, VertexConsumer vc, Fx fx,
                                   float t, float ex, float ey, float ez) {
        float g = voidGrow(fx, t);
        float r = fx.f(0, 4f);
        float cy = fx.y + fx.f(1, 3.2f);
        if (g <= 0.01f) {
            return;
        }
        // Streaks spiralling up and inward from the ground ring to the core.
        for (int i = 0; i < 10; i++) {
            // The seed offsets each streak's phase so they don't move in step; progress u loops
            // every 1/1.2 s.
            float u = ((t - fx.t0) * 1.2f + FrostMeshes.rand(fx.seed, i, 3)) % 1f;
            float a0 = i * 6.2831855f / 10f + u * 2f;
            float r0 = r * (1f - u);
            // The tail sits 0.18 further along in u and 0.4 rad further round, so streaks lean
            // along the spiral; the radius clamps at zero near the centre.
            float r1 = r * Math.max(0f, 1f - u - 0.18f);
            float a1 = a0 + 0.4f;
            float y0 = Mth.m_14179_(u, fx.y + 0.2f, cy), y1 = Mth.m_14179_(Math.min(1f, u + 0.18f), fx.y + 0.2f, cy);
            float k = 0.7f * g * Mth.m_14031_(u * 3.1415927f);
            FrostMeshes.beam(vc, p, fx.x + Mth.m_14089_(a0) * r0, y0, fx.z + Mth.m_14031_(a0) * r0,
                    fx.x + Mth.m_14089_(a1) * r1, y1, fx.z + Mth.m_14031_(a1) * r1, ex, ey, ez, 0.18f,
                    0.78f * k, 0.45f * k, 1f * k);
        }
    }

    private static void drawConvTrail(PoseStack.Pose p, VertexConsumer vc, Fx fx, float t) {
        float age = t - fx.t0;
        float fade = FrostMeshes.smooth(age / 0.4f) * (1f - FrostMeshes.smooth((t - fx.t1 + 0.3f) / 0.3f));
        float beat = 0f;
        // One beat per whole second of f[3], at least one. With f[3] = 3, pulses start at ages
        // 1.55, 2.55 and 3.55, all inside the 3.9 s life that receive gives kind 51.
        int seconds = (int) Math.max(1f, fx.f(3, 3f));
        for (int k = 1; k <= seconds; k++) {
            beat = Math.max(beat, FrostMeshes.pulse(age, 0.55f + k, 0.4f));
        }
        // A line from the position to the f[0], f[2] offset, flat at y + 0.07; f[1] isn't used
        // here.
        float bx = fx.x + fx.f(0, 0f), bz = fx.z + fx.f(2, 0f);
        float y = fx.y + 0.07f;
        groundLine(p, vc, fx.x, fx.z, bx, bz, y, 1.1f, (0.35f + 0.65f * beat) * fade, MA_R, MA_G, MA_B);
        groundLine(p, vc, fx.x, fx.z, bx, bz, y + 0.01f, 0.35f, (0.5f + 0.5f * beat) * fade, RO_R, RO_G, RO_B);
    }

    // ---------- vanilla particles: the cheap companions to the meshes ----------

    private static void particle(ClientLevel level, ParticleOptions type,
                                 double x, double y, double z, double vx, double vy, double vz) {
        // The one place where vanilla particles are spawned.
        level.m_7106_(type, x, y, z, vx, vy, vz);
    }

    private static void burst(ClientLevel level, double x, double y, double z, int n, double speed) {
        for (int i = 0; i < n; i++) {
            // Takes a heading a and an elevation b between −π/2 and π/2 from the level's random
            // source, then builds a velocity of length speed in that direction.
            double a = level.f_46441_.m_188500_() * Math.PI * 2, b = (level.f_46441_.m_188500_() - 0.5) * Math.PI;
            double vx = Math.cos(a) * Math.cos(b) * speed, vy = Math.sin(b) * speed, vz = Math.sin(a) * Math.cos(b) * speed;
            // Particles with i divisible by 3 use the vanilla type; the rest alternate rose and
            // mauve dust by parity.
            particle(level, i % 3 == 0 ? ParticleTypes.f_123810_ : (i % 2 == 0 ? DUST_ROSE : DUST_MAUVE),
                    x, y, z, vx, vy, vz);
        }
    }

    /**
     * Runs once per packet from receive; only kinds 41, 42, 46, 48 and 50 spawn anything here.
     */
    private static void spawnOnReceive(ClientLevel level, Fx fx) {
        switch (fx.kind) {
            case 41 -> burst(level, fx.x, fx.y, fx.z, 26, 0.25);
            case 42 -> {
                // Sparks rising at both ends of the transfer.
                for (int i = 0; i < 18; i++) {
                    particle(level, ParticleTypes.f_123789_, fx.x + level.f_46441_.m_188583_() * 0.3,
                            fx.y + level.f_46441_.m_188500_() * 1.8, fx.z + level.f_46441_.m_188583_() * 0.3,
                            0, 0.02, 0);
                    particle(level, ParticleTypes.f_123789_, fx.x + fx.f(0, 0f) + level.f_46441_.m_188583_() * 0.3,
                            fx.y + fx.f(1, 0f) + level.f_46441_.m_188500_() * 1.8,
                            fx.z + fx.f(2, 0f) + level.f_46441_.m_188583_() * 0.3, 0, 0.02, 0);
                }
            }
            case 46 -> burst(level, fx.x, fx.y, fx.z, 10, 0.18);
            case 48 -> {
                for (int id : fx.ids) {
                    Entity e = level.m_6815_(id);
                    if (e != null) {
                        // Bursts at every entity in ids that is present.
                        burst(level, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.55, e.m_20189_(), 22, 0.3);
                    }
                }
            }
            case 50 -> {
                particle(level, ParticleTypes.f_123813_, fx.x, fx.y + 0.5, fx.z, 0, 0, 0);
                // Dust thrown outward and up across the radius.
                float r = fx.f(0, 4f);
                for (int i = 0; i < 40; i++) {
                    double a = level.f_46441_.m_188500_() * Math.PI * 2, d = level.f_46441_.m_188500_() * r;
                    particle(level, i % 2 == 0 ? DUST_MAUVE : ParticleTypes.f_123810_,
                            fx.x + Math.cos(a) * d, fx.y + 0.2, fx.z + Math.sin(a) * d,
                            Math.cos(a) * 0.2, 0.15 + level.f_46441_.m_188500_() * 0.2, Math.sin(a) * 0.2);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Per-tick particles, called from onClientTick only for entries whose window has begun and not
     * ended.
     */
    private static void tickParticles(ClientLevel level, Fx fx, float t) {
        switch (fx.kind) {
            case 43 -> {
                // The popped flag makes the impact burst fire once, on the first tick after the
                // flight time f[0].
                if (!fx.popped && t - fx.t0 >= fx.f(0, 0.45f)) {
                    fx.popped = true;
                    Entity e = fx.ids.length > 1 ? level.m_6815_(fx.ids[1]) : null;
                    if (e != null) {
                        burst(level, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.55, e.m_20189_(), 8, 0.15);
                    }
                }
            }
            case 45 -> {
                float[] p = orbPos(fx, t);
                // The spread grows with the orb radius f[6]; the default gives 1.8.
                double spread = 0.6 + fx.f(6, 1.5f) * 0.8;
                particle(level, ParticleTypes.f_123771_, p[0], p[1], p[2], 0, 0, 0);
                for (int i = 0; i < 3; i++) {
                    particle(level, DUST_MAUVE, p[0] + (level.f_46441_.m_188500_() - 0.5) * spread,
                            p[1] + (level.f_46441_.m_188500_() - 0.5) * spread,
                            p[2] + (level.f_46441_.m_188500_() - 0.5) * spread, 0, 0, 0);
                }
            }
            case 47 -> {
                // Dust rising off the held entities.
                for (int id : fx.ids) {
                    Entity e = level.m_6815_(id);
                    // A present entity gets a particle only when the level's m_188503_(3) draw is
                    // 0.
                    if (e == null || level.f_46441_.m_188503_(3) != 0) {
                        continue;
                    }
                    particle(level, DUST_ROSE, e.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * e.m_20205_(),
                            e.m_20186_() + level.f_46441_.m_188500_() * e.m_20206_(),
                            e.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * e.m_20205_(), 0, 0.03, 0);
                }
            }
            case 49 -> {
                float r = fx.f(0, 4f);
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                // One particle per tick, at a random point on the circle of radius f[0].
                particle(level, ParticleTypes.f_123789_, fx.x + Math.cos(a) * r, fx.y + 0.2,
                        fx.z + Math.sin(a) * r, 0, 0.05, 0);
            }
            case 51 -> {
                // Emits only when the m_188503_(2) draw is 0; returning here ends the method.
                if (level.f_46441_.m_188503_(2) != 0) {
                    return;
                }
                double u = level.f_46441_.m_188500_();
                // u places the dust somewhere along the trail, between the position and the
                // offset.
                particle(level, DUST_MAUVE, fx.x + fx.f(0, 0f) * u, fx.y + 0.15,
                        fx.z + fx.f(2, 0f) * u, 0, 0.04, 0);
            }
            default -> {
            }
        }
    }

    // ---------- lifetime sweep ----------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Sweeps once per tick, at the end phase, and does nothing when both lists are empty.
        if (event.phase != TickEvent.Phase.END || (FX.isEmpty() && CHARGES.isEmpty())) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level, everything is dropped.
        if (level == null) {
            FX.clear();
            CHARGES.clear();
            return;
        }
        float t = now(0f);
        Iterator<Fx> it = FX.iterator();
        while (it.hasNext()) {
            Fx fx = it.next();
            // An entry whose t1 was cut short by a break packet leaves the list here, on the next
            // tick.
            if (t > fx.t1) {
                it.remove();
                continue;
            }
            // An entry whose t0 is still ahead stays in the list but emits nothing.
            if (t >= fx.t0) {
                tickParticles(level, fx, t);
            }
        }
        // Charges already ended by onCastState are gone; this removes the ones that ran out.
        CHARGES.removeIf(c -> t > c.t1);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears both lists so effects never carry over into the next session.
        FX.clear();
        CHARGES.clear();
    }
}
