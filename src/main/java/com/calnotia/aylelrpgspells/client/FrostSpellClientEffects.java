/*
 * Client-only frost spell visuals. Static entry points are called from elsewhere: startGather,
 * trailPuff, burst, floor, wave, feet and floeTick. Each one stamps an event with a start time, in
 * seconds from now(), into one of several static lists. Every frame, onRenderLevel replays all
 * lists at the current time, and each effect's shape and fade are computed purely from its age and
 * a seed. onClientTick at END prunes entries past their lifetimes and turns expired feet rings
 * into bursts. onClientTickStart separately drives the local player's glide. All state is cleared
 * when the level is gone or the client logs out.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.entity.FrostBoltRenderer;
import com.calnotia.aylelrpgspells.entity.FrostFloeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client-side visual effects for the frost school: gather motes, bolt trails, shard
 * bursts, frost floors, waves, feet spikes, and the floe slide's powder and wake.
 * Pure client state; each effect is pruned after its own short duration.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class FrostSpellClientEffects {
    /**
     * Gather progress fractions: the ice shard is drawn while scaled progress u is in [FORM,
     * LAUNCH), and u reaches LAUNCH exactly at the gather's end time.
     */
    private static final float FORM = 0.42F;
    private static final float LAUNCH = 0.62F;
    /**
     * Seconds the ice wave's ring takes to reach its full radius; drawWave divides elapsed time by
     * this.
     */
    private static final float WAVE = 0.42F;
    /**
     * Seconds the path-gather point takes to drop to the ground; pruning and the landing glow are
     * timed from it.
     */
    private static final float PATH_SLAM_SECONDS = 0.32F;
    /**
     * Per-spike heights for the wave's shard ring; the array length (44) sets the spike count, and
     * RIDGE_J must have the same length.
     */
    private static final float[] RIDGE_H = {0.5387F, 0.4614F, 0.3242F, 0.3128F, 0.3877F, 0.3985F, 0.4992F, 0.3203F, 0.3300F, 0.5206F, 0.2841F, 0.5475F, 0.4361F, 0.4483F, 0.4574F, 0.4449F, 0.4245F, 0.2693F, 0.3966F, 0.5338F, 0.4687F, 0.3357F, 0.5134F, 0.4793F, 0.4571F, 0.5350F, 0.4011F, 0.2950F, 0.4029F, 0.5210F, 0.4604F, 0.3232F, 0.3530F, 0.3770F, 0.5003F, 0.3026F, 0.2999F, 0.5425F, 0.4799F, 0.2540F, 0.3525F, 0.3807F, 0.3730F, 0.3754F};
    /**
     * Per-spike angle offsets in radians, added to the even 2π/44 spacing so the ring looks
     * irregular.
     */
    private static final float[] RIDGE_J = {-0.0273F, -0.0374F, -0.0415F, 0.0499F, 0.0142F, -0.0047F, -0.0308F, -0.0410F, -0.0480F, -0.0092F, -0.0121F, -0.0242F, -0.0437F, -0.0123F, -0.0162F, -0.0002F, 0.0401F, -0.0358F, 0.0446F, -0.0306F, 0.0079F, 0.0381F, -0.0143F, -0.0365F, -0.0402F, 0.0202F, 0.0343F, -0.0302F, 0.0029F, -0.0429F, 0.0007F, -0.0280F, -0.0488F, -0.0233F, -0.0123F, 0.0391F, -0.0104F, 0.0163F, -0.0298F, -0.0200F, 0.0264F, -0.0330F, -0.0268F, -0.0054F};

    /** Per-spike angle jitter, radius scale and height for the feet spike ring. */
    private static final float[][] FEET_BIG = {{-0.0964F, 1.0056F, 0.7578F}, {0.1397F, 0.8557F, 0.5538F}, {-0.1411F, 0.8675F, 0.7803F}, {-0.1479F, 0.9594F, 0.5463F}, {-0.0821F, 0.9295F, 0.8269F}, {0.0434F, 0.8043F, 0.5741F}, {-0.1413F, 1.0614F, 0.8144F}, {0.1224F, 1.0479F, 0.7851F}, {0.1797F, 1.0381F, 0.5655F}, {0.1400F, 0.9460F, 0.7898F}, {0.0257F, 0.9289F, 0.6139F}};

    /**
     * Times are in seconds from now(); t1 is the end of the cast.
     */
    private record Gather(UUID player, float t0, float t1) {}
    private record PathGather(UUID player, float t0) {}
    /**
     * seed groups the puffs of one bolt; index is a global counter that picks the mist texture and
     * the falling flake.
     */
    private record Puff(float t0, float x, float y, float z, long seed, int index) {}
    /**
     * n is the shard count, power scales size, speed and mist count, and ground is the height
     * shards settle onto.
     */
    private record Burst(float t0, float x, float y, float z, long seed, int n, float power, float ground) {}
    /**
     * fin and fout are the fade-in and fade-out lengths passed to FrostMeshes.window; scale
     * multiplies the resulting alpha.
     */
    private record Floor(float t0, float t1, float x, float y, float z, float radius, float ang, float fin, float fout, float scale, boolean glow) {}
    /**
     * end is the time the floor rings stop being drawn; the shard ring's timing comes from WAVE
     * instead.
     */
    private record Wave(float t0, float x, float y, float z, float radius, float end) {}
    /**
     * Mutable because the last rendered position is cached every frame, so the final burst can
     * fire even after the entity is gone; released guards against a second burst.
     */
    private static final class Feet {
        final int entityId;
        final float t0;
        final float t1;
        float lastX;
        float lastY;
        float lastZ;
        boolean released;

        Feet(int entityId, float t0, float t1) {
            this.entityId = entityId;
            this.t0 = t0;
            this.t1 = t1;
        }
    }
    /** Ice-slide tracking: powder off the sides, a wake strip under the floe. */
    private record Powder(float t0, float x, float y, float z, float dirX, float dirZ, int side, int index) {}
    /**
     * melt is the time this segment starts fading; index orders segments along the slide for
     * texture offset and spacing of tufts.
     */
    private record Wake(float t0, float melt, float x, float y, float z, float dirX, float dirZ, int index) {}
    /**
     * Per-floe wake progress, keyed in FLOES by the floe's m_19879_ value; lastX and lastZ mark
     * where the next half-block segment is measured from.
     */
    private static final class FloeTrack {
        int lastFloe = -1;
        float lastX;
        float lastZ;
        float spawnT;
        int segments;
    }

    /**
     * These lists are only touched from client tick and render events, so they are used without
     * locking.
     */
    private static final List<Gather> GATHERS = new ArrayList<>();
    private static final List<PathGather> PATH_GATHERS = new ArrayList<>();
    private static final List<Puff> PUFFS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Floor> FLOORS = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Feet> FEET = new ArrayList<>();
    private static final List<Powder> POWDER = new ArrayList<>();
    private static final List<Wake> WAKE = new ArrayList<>();
    /**
     * Not counted by isEmpty, so an entry lingers until a tick with some other effect active runs
     * the prune.
     */
    private static final Map<Integer, FloeTrack> FLOES = new HashMap<>();
    /**
     * Shared increasing counter that makes seeds and indices distinct across puffs, bursts and
     * powder.
     */
    private static int counter;

    /**
     * One active glide: the start position and a unit direction fix the path, and age counts ticks
     * already driven.
     */
    private static final class Glide {
        final double startX;
        final double startZ;
        final float dirX;
        final float dirZ;
        final float distance;
        final int ticks;
        int age;

        Glide(double startX, double startZ, float dirX, float dirZ, float distance, int ticks) {
            this.startX = startX;
            this.startZ = startZ;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.distance = distance;
            this.ticks = ticks;
        }
    }

    /**
     * At most one glide runs at a time; a new call replaces it.
     */
    private static Glide glide;

    private FrostSpellClientEffects() {}

    /**
     * Converts the level's m_46467_ value plus the partial tick to seconds; for example, 100 with
     * partial 0.5 gives 5.025. Returns 0 without a level. Ticks count from base, moved only while
     * no time is stored, so the float keeps its precision.
     */
    private static long base;

    private static float now(float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return 0.0F;
        if (isEmpty() && FLOES.isEmpty()) base = level.m_46467_();
        return ((level.m_46467_() - base) + partial) / 20.0F;
    }

    /**
     * Lets render and tick return early; FLOES and glide are deliberately not part of this check.
     */
    private static boolean isEmpty() {
        return GATHERS.isEmpty() && PATH_GATHERS.isEmpty() && PUFFS.isEmpty() && BURSTS.isEmpty()
            && FLOORS.isEmpty() && WAVES.isEmpty() && FEET.isEmpty()
            && POWDER.isEmpty() && WAKE.isEmpty();
    }

    // ---- Gather (mote pull in front of the caster) ----
    public static void startGather(UUID player, int castTicks) {
        // Replaces any gather already running for this player; castTicks below 1 is treated as 1,
        // so the end time is at least 0.05 s away.
        float t = now(0.0F);
        GATHERS.removeIf(g -> g.player.equals(player));
        GATHERS.add(new Gather(player, t, t + Math.max(1, castTicks) / 20.0F));
    }

    /**
     * Removing the entry stops its motes and shard at once, with no fade.
     */
    public static void stopGather(UUID player) {
        GATHERS.removeIf(g -> g.player.equals(player));
    }

    /**
     * Only one path gather per player; a restart resets its timer.
     */
    public static void startPathGather(UUID player) {
        float t = now(0.0F);
        PATH_GATHERS.removeIf(g -> g.player.equals(player));
        PATH_GATHERS.add(new PathGather(player, t));
    }

    // ---- Bolt trail (frost + rime puffs streaming behind the bolt) ----
    public static void trailPuff(Entity bolt, Vec3 from, Vec3 to) {
        // Two puffs per call. With f 0 the puff uses the "to" end of Mth.m_14139_ and the current
        // time; with f 0.5 it sits at the midpoint and is back-dated 0.025 s, so the trail looks
        // continuous at higher speed.
        float t = now(0.0F);
        // Raises the puffs to half the bolt's m_20206_ value above its position.
        float cy = bolt.m_20206_() * 0.5F;
        for (int k = 0; k < 2; k++) {
            float f = k * 0.5F;
            PUFFS.add(new Puff(t - f / 20.0F,
                (float) Mth.m_14139_(f, to.f_82479_, from.f_82479_),
                (float) Mth.m_14139_(f, to.f_82480_, from.f_82480_) + cy,
                (float) Mth.m_14139_(f, to.f_82481_, from.f_82481_),
                bolt.m_19879_(), counter++));
        }
    }

    // ---- Shard bursts ----
    public static void burst(double x, double y, double z, int n, float power, float ground) {
        float t = now(0.0F);
        // The seed mixes position bits with the counter, so two bursts at the same spot still get
        // different shard layouts.
        BURSTS.add(new Burst(t, (float) x, (float) y, (float) z,
            Double.doubleToLongBits(x * 31.0D + z * 17.0D) ^ counter++, n, power, ground));
    }

    // ---- Frost-floor tiles ----
    public static void floor(double x, double y, double z, float radius, float seconds, float ang) {
        float t = now(0.0F);
        // The fade-in is fixed at 0.15 s and the fade-out at 0.6 s; seconds is the total lifetime,
        // which includes both fades.
        FLOORS.add(new Floor(t, t + seconds, (float) x, (float) y, (float) z, radius, ang, 0.15F, 0.6F, 1.0F, true));
    }

    // ---- Ice wave (flash, shard ring, spreading frost floor) ----
    public static void wave(double x, double y, double z, float radius, float floorSeconds) {
        float t = now(0.0F);
        // The floor lifetime is stored as an absolute end time; the ring stage separately lasts
        // 1.6 × WAVE.
        WAVES.add(new Wave(t, (float) x, (float) y, (float) z, radius, t + floorSeconds));
    }

    // ---- Glide: moves the local player along (dirX, dirZ) over distance blocks
    //      in ticks; distance <= 0 or ticks <= 0 cancels a running glide. ----
    public static void glide(float dirX, float dirZ, float distance, int ticks) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Invalid input cancels the glide and zeroes horizontal velocity if one was running. A
        // missing player just drops the glide.
        if (player == null || ticks <= 0 || distance <= 0.0F) {
            if (glide != null && player != null) stopGlide(player);
            glide = null;
            return;
        }
        // A near-zero direction returns before the replacement, so a running glide keeps going
        // untouched.
        float len = Mth.m_14116_(dirX * dirX + dirZ * dirZ);
        if (len < 1.0E-4F) return;
        glide = new Glide(player.m_20185_(), player.m_20189_(),
            dirX / len, dirZ / len, distance, ticks);
    }

    private static void stopGlide(Player player) {
        // Keeps the vertical speed so a cancelled glide does not stop falling or jumping.
        player.m_20334_(0.0D, player.m_20184_().f_82480_, 0.0D);
    }

    /** Per-tick glide drive: steers the horizontal velocity toward an eased-out
     *  position along the glide, capped at 1.2 blocks per tick. Ends the glide on
     *  timeout, on wall contact after the first two ticks, or when the player dies. */
    @SubscribeEvent
    public static void onClientTickStart(TickEvent.ClientTickEvent event) {
        // Runs at START, before the player moves that tick, so the velocity set here is used in
        // the same tick.
        if (event.phase != TickEvent.Phase.START || glide == null) return;
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || !player.m_6084_()) {
            glide = null;
            return;
        }
        Glide g = glide;
        // age is incremented before use, so the first tick targets u = 1/ticks and tick number
        // ticks targets the full distance. The check skips the first two ticks so a glide can
        // leave a wall contact.
        g.age++;
        if (g.age > g.ticks || (g.age > 2 && player.f_19862_)) {
            stopGlide(player);
            glide = null;
            return;
        }
        double u = (double) g.age / g.ticks;
        // Ease-out with exponent 1.8. With distance 6, ticks 10 and age 5, u is 0.5 and x is 6 ×
        // (1 − 0.5^1.8), about 4.28 blocks.
        double x = g.distance * (1.0D - Math.pow(1.0D - u, 1.8D));
        // The velocity is the gap between the target point and the actual position, so the motion
        // catches up after any lag or push.
        double vx = (g.startX + g.dirX * x) - player.m_20185_();
        double vz = (g.startZ + g.dirZ * x) - player.m_20189_();
        double len = Math.sqrt(vx * vx + vz * vz);
        double max = 1.2D;
        // With the cap, one tick moves at most 1.2 blocks; if blocked, the player falls behind and
        // catches up over later ticks.
        if (len > max) {
            vx *= max / len;
            vz *= max / len;
        }
        player.m_20334_(vx, player.m_20184_().f_82480_, vz);
    }

    // ---- Feet spikes: a frost-spike ring around an entity's feet for the given ticks ----
    public static void feet(int entityId, int ticks) {
        // Re-casting on the same entity restarts its ring. The old entry is dropped without
        // releasing a burst.
        float t = now(0.0F);
        FEET.removeIf(f -> f.entityId == entityId);
        FEET.add(new Feet(entityId, t, t + Math.max(1, ticks) / 20.0F));
    }

    // ---- Ice slide: while the floe glides, powder is kicked off both sides and a
    //      wake strip segment is laid every half block travelled ----
    public static void floeTick(FrostFloeEntity floe) {
        float t = now(0.0F);
        // A track is created lazily per floe; the id check below only passes on that first
        // creation, fixing the origin of the wake and spawnT.
        FloeTrack track = FLOES.computeIfAbsent(floe.m_19879_(), id -> new FloeTrack());
        if (track.lastFloe != floe.m_19879_()) { // new sequence: reset the wake
            track.lastFloe = floe.m_19879_();
            track.lastX = (float) floe.m_20185_();
            track.lastZ = (float) floe.m_20189_();
            track.spawnT = t;
        }
        // Only while gliding: a stationary floe keeps its track, so wake measurement resumes from
        // the last segment.
        if (!floe.isGliding(floe.f_19797_)) return;
        // Shard-powder: kicked up one block behind the floe on both sides.
        float dx = floe.getDirX();
        float dz = floe.getDirZ();
        // Spawn point one direction-length behind the floe's centre.
        float bx = (float) floe.m_20185_() - dx;
        float bz = (float) floe.m_20189_() - dz;
        for (int k = 0; k < 2; k++) {
            for (int side = -1; side <= 1; side += 2) {
                // Four powder entries per tick: both sides, and a second pair back-dated 0.025 s
                // to fill gaps between ticks.
                POWDER.add(new Powder(t - k * 0.025F, bx, (float) floe.m_20186_(), bz, dx, dz, side, counter++));
            }
        }
        // Wake strip: one segment every half block actually passed — delta tracking
        // keeps the strips seamless however ragged the ticks land; later segments
        // melt later.
        float mx = (float) floe.m_20185_() - track.lastX;
        float mz = (float) floe.m_20189_() - track.lastZ;
        // Projects the displacement onto the direction. With direction (1,0), lastX 0 and the floe
        // at 1.3, segments land at 0.5 and 1.0, and 0.3 carries over.
        while (mx * dx + mz * dz >= 0.5F) {
            track.lastX += dx * 0.5F;
            track.lastZ += dz * 0.5F;
            // Melt time grows with segment order and caps at 17 segments. Segment 0 melts at
            // spawnT + 2.22, segment 10 at about spawnT + 2.70, and segment 17 or later at spawnT
            // + 3.02.
            float melt = track.spawnT + 2.22F
                + 0.8F * Math.min(1.0F, track.segments * 0.5F / 8.4F);
            WAKE.add(new Wake(t, melt, track.lastX, (float) floe.m_20186_(), track.lastZ, dx, dz, track.segments++));
            mx = (float) floe.m_20185_() - track.lastX;
            mz = (float) floe.m_20189_() - track.lastZ;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws after particles and returns before any buffer work when every effect list is
        // empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // Uses the partial tick so fades and motion stay smooth between ticks.
        float t = now(event.getPartialTick());
        Vec3 cam = event.getCamera().m_90583_();
        Quaternionf camRot = event.getCamera().m_253121_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // Shifts the pose by the negative camera position, so every draw call below can pass world
        // coordinates directly; the surrounding m_85836_ and m_85849_ calls bracket that change.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        float ex = (float) cam.f_82479_;
        float ey = (float) cam.f_82480_;
        float ez = (float) cam.f_82481_;
        // Draw order: ground-level floors and waves come before wake, powder and bursts.
        for (Gather g : GATHERS) drawGather(level, pose, buffers, camRot, g, t, event.getPartialTick());
        for (PathGather g : PATH_GATHERS) drawPathGather(level, pose, buffers, camRot, g, t, event.getPartialTick());
        for (Puff p : PUFFS) drawPuff(pose, buffers, camRot, p, t);
        for (Floor f : FLOORS) drawFloor(pose, buffers, f, t);
        for (Wave w : WAVES) drawWave(pose, buffers, camRot, w, t);
        for (Feet f : FEET) drawFeet(level, pose, buffers, camRot, f, t, event.getPartialTick());
        for (Wake w : WAKE) drawWake(pose, buffers, camRot, w, t);
        for (Powder p : POWDER) drawPowder(pose, buffers, camRot, p, t);
        for (Burst b : BURSTS) drawBurst(pose, buffers, camRot, b, t);
        pose.m_85849_();
        // Called once after all effects are queued to the shared buffer source.
        buffers.m_109911_();
    }

    private static void drawGather(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
        Quaternionf camRot, Gather g, float t, float partial) {
        // If the caster is not loaded on this client, nothing is drawn, but the entry stays until
        // pruned.
        Player player = level.m_46003_(g.player);
        if (player == null) return;
        // Converts the interpolated body yaw to radians; (fx, fz) is the facing direction on the
        // ground plane, used to place the gather point 0.75 blocks in front at height 1.2.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
        float fx = -Mth.m_14031_(bodyYaw);
        float fz = Mth.m_14089_(bodyYaw);
        Vec3 p = player.m_20318_(partial);
        float cx = (float) p.f_82479_ + fx * 0.75F;
        float cy = (float) p.f_82480_ + 1.2F;
        float cz = (float) p.f_82481_ + fz * 0.75F;
        // span has a floor of 0.05 s to avoid division by zero. u is scaled so that it equals
        // LAUNCH at t1; with a 1 s cast the shard shows from about 0.68 s until the end.
        float span = Math.max(0.05F, g.t1 - g.t0);
        float u = (t - g.t0) / span * LAUNCH;
        // Motes start after 0.05 × span / LAUNCH, about 0.08 s for a 1 s cast, and fade by the
        // FrostMeshes.window in and out lengths.
        float w = FrostMeshes.window(t, g.t0 + 0.05F * span / LAUNCH, g.t1, 0.1F, 0.05F);
        // Mote pull — flakes fall inward from a shrinking ring, stars mixed in.
        if (w > 0.0F) {
            // Seeds the mote layout from the player UUID, so the same caster always gets the same
            // pattern.
            long seed = g.player.getLeastSignificantBits();
            for (int i = 0; i < 26; i++) {
                float ph = FrostMeshes.rand(seed, i, 0);
                // Each mote cycles every 0.45 s with its own phase. As x goes 0→1 it spirals in
                // from radius 0.7, and sin(πx) fades it in and out.
                float x = ((t - g.t0) / 0.45F + ph) % 1.0F;
                float ang = FrostMeshes.rand(seed, i, 1) * 6.28F + x * 4.0F;
                float rad = 0.7F * (1.0F - x);
                float a = w * Mth.m_14031_((float) Math.PI * x);
                // Every third mote uses the star texture; the rest are flakes.
                FrostMeshes.billboard(FrostMeshes.light(buffers, i % 3 != 0 ? FrostMeshes.FLAKE : FrostMeshes.STAR), pose, camRot,
                    cx + Mth.m_14089_(ang) * rad, cy + (FrostMeshes.rand(seed, i, 2) - 0.5F) * rad, cz + Mth.m_14031_(ang) * rad,
                    0.12F + 0.05F * (1.0F - x), x * 5.0F + i, 0.85F * a, 0.97F * a, 1.0F * a);
            }
            // Glow at the gather point, flickering slightly.
            float gw = 0.75F * w;
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, camRot,
                cx, cy, cz, 0.5F + 0.35F * w + 0.08F * Mth.m_14031_(t * 30.0F), 0.0F, 0.55F * gw, 0.88F * gw, 1.0F * gw);
        }
        // Shard forming in front of the caster between FORM and LAUNCH.
        if (u >= FORM && u < LAUNCH) {
            // Grows the shard from size 0.3 to 0.9 across the forming interval, pointing along the
            // facing direction.
            float k = FrostMeshes.smooth((u - FORM) / (LAUNCH - FORM));
            FrostBoltRenderer.drawShard(pose, buffers, camRot, cx, cy, cz, fx, 0.05F, fz,
                0.3F + 0.6F * k, u * 8.0F, 1.0F);
        }
    }

    private static void drawPathGather(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
        Quaternionf camRot, PathGather g, float t, float partial) {
        Player player = level.m_46003_(g.player);
        if (player == null) return;
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
        float fx = -Mth.m_14031_(bodyYaw);
        float fz = Mth.m_14089_(bodyYaw);
        // (rx, rz) is the facing direction turned by a quarter turn; it shifts the point 0.30
        // blocks sideways from the 0.55 forward offset.
        float rx = -Mth.m_14089_(bodyYaw);
        float rz = -Mth.m_14031_(bodyYaw);
        Vec3 p = player.m_20318_(partial);
        float slam = PATH_SLAM_SECONDS;
        // u is clamped to [0,1], so after 0.32 s the point stays on the ground.
        float u = Mth.m_14036_((t - g.t0) / slam, 0.0F, 1.0F);
        float hx = (float) p.f_82479_ + fx * 0.55F + rx * 0.30F;
        float hz = (float) p.f_82481_ + fz * 0.55F + rz * 0.30F;
        // The height offset is 0.05 + 0.95 × (1 − smooth(u)): 1.0 when smooth returns 0 and 0.05
        // when it returns 1.
        float hy = (float) p.f_82480_ + 0.05F + 0.95F * (1.0F - FrostMeshes.smooth(u));
        float w = FrostMeshes.window(t, g.t0, g.t0 + slam, 0.06F, 0.04F);
        if (w > 0.0F) {
            // Uses the UUID's other half from the gather seed, so the two mote patterns differ for
            // the same player.
            long seed = g.player.getMostSignificantBits();
            for (int i = 0; i < 20; i++) {
                float ph = FrostMeshes.rand(seed, i, 0);
                // The same mote spiral as the gather, but on a 0.32 s cycle with 20 motes.
                float x = ((t - g.t0) / 0.32F + ph) % 1.0F;
                float ang = FrostMeshes.rand(seed, i, 1) * 6.28F + x * 4.0F;
                float rad = 0.7F * (1.0F - x);
                float a = w * Mth.m_14031_((float) Math.PI * x);
                FrostMeshes.billboard(FrostMeshes.light(buffers, i % 3 != 0 ? FrostMeshes.FLAKE : FrostMeshes.STAR), pose, camRot,
                    hx + Mth.m_14089_(ang) * rad, hy + (FrostMeshes.rand(seed, i, 2) - 0.5F) * rad, hz + Mth.m_14031_(ang) * rad,
                    0.12F + 0.05F * (1.0F - x), x * 5.0F + i, 0.85F * a, 0.97F * a, 1.0F * a);
            }
        }
        // The landing glow starts when the slam ends; pruning keeps the entry 0.4 s after that.
        float f = FrostMeshes.pulse(t, g.t0 + slam, 0.35F);
        if (f > 0.0F) {
            float gg = 0.9F * f;
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, camRot,
                hx, (float) p.f_82480_ + 0.15F, hz, 1.2F, 0.0F, 0.55F * gg, 0.88F * gg, 1.0F * gg);
        }
    }

    private static void drawPuff(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot, Puff p, float t) {
        float age = t - p.t0;
        // Skips puffs not yet started; the second puff is back-dated, so it is drawn at once.
        if (age < 0.0F || age > 0.7F) return;
        float x = age / 0.7F;
        // Per-puff seed: shared bolt seed × 1000 plus the global index.
        long s = p.seed * 1000L + p.index;
        float ox = (FrostMeshes.rand(s, 0, 0) * 2.0F - 1.0F) * 0.18F * x;
        float oy = (FrostMeshes.rand(s, 0, 1) * 1.5F - 0.5F) * 0.18F * x;
        float oz = (FrostMeshes.rand(s, 0, 2) * 2.0F - 1.0F) * 0.18F * x;
        // Alpha falls as (1 − x)^1.5; for example, halfway through the 0.7 s life it is 0.32 ×
        // 0.354, about 0.11.
        float a = 0.32F * (float) Math.pow(1.0F - x, 1.5D);
        FrostMeshes.billboard(FrostMeshes.light(buffers, (p.index & 1) == 1 ? FrostMeshes.MIST : FrostMeshes.MIST2), pose, camRot,
            p.x + ox, p.y + oy, p.z + oz, 0.35F + 0.6F * x, FrostMeshes.rand(s, 0, 3) * 6.0F, 0.85F * a, 0.97F * a, 1.0F * a);
        // Even indices also drop a flake that falls 0.9 × x² below the puff.
        if ((p.index & 1) == 0) {
            float fa = 0.9F * (1.0F - x);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.FLAKE), pose, camRot,
                p.x + (FrostMeshes.rand(s, 1, 0) - 0.5F) * 0.5F, p.y - 0.9F * x * x + FrostMeshes.rand(s, 1, 1) * 0.3F - 0.1F,
                p.z + (FrostMeshes.rand(s, 1, 2) - 0.5F) * 0.5F, 0.13F * (1.0F - 0.3F * x), age * 6.0F + p.index,
                0.85F * fa, 0.97F * fa, 1.0F * fa);
        }
    }

    private static void drawBurst(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot, Burst b, float t) {
        float a = t - b.t0;
        // Same 1.4 s life as the prune in onClientTick.
        if (a < 0.0F || a > 1.4F) return;
        float pw = b.power;
        // Detonation flash.
        float f = FrostMeshes.pulse(t, b.t0, 0.35F);
        if (f > 0.0F) {
            float g = Math.min(1.0F, 1.1F * f);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, camRot,
                b.x, b.y, b.z, (2.4F * pw) * (1.0F - 0.3F * f), 0.0F, 0.55F * g, 0.88F * g, 1.0F * g);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.CORE), pose, camRot,
                b.x, b.y, b.z, 1.0F * pw, 0.0F, f, f, f);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.RING), pose, camRot,
                b.x, b.y, b.z, 0.4F + 2.6F * pw * Mth.m_14116_(1.0F - f), 0.0F, 0.85F * f, 0.97F * f, 1.0F * f);
        }
        // Flying shards: blue dart body + white sparkle core, gravity arcs, surface hugging.
        float life = 1.0F - (a / 1.4F);
        VertexConsumer ice = FrostMeshes.ice(buffers);
        VertexConsumer white = FrostMeshes.light(buffers, FrostMeshes.WHITE);
        PoseStack.Pose last = pose.m_85850_();
        for (int i = 0; i < b.n; i++) {
            // The vertical range is biased upward, from −0.2 to 1.1, so most shards arc up.
            float dx = FrostMeshes.rand(b.seed, i, 0) * 2.0F - 1.0F;
            float dy = FrostMeshes.rand(b.seed, i, 1) * 1.3F - 0.2F;
            float dz = FrostMeshes.rand(b.seed, i, 2) * 2.0F - 1.0F;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1.0E-4F;
            // Dividing by the direction length makes the speed magnitude (3 to 5.5) × power
            // whatever direction was drawn; dl gets 1e-4 added to avoid division by zero.
            float sp = (3.0F + 2.5F * FrostMeshes.rand(b.seed, i, 3)) * pw / dl;
            float vx = dx * sp;
            float vy = dy * sp;
            float vz = dz * sp;
            float px = b.x + vx * a;
            // Height under constant downward acceleration 9 (4.5 a²). With vy 2 at half a second
            // and power 1, py is y + 1 − 1.125 = y − 0.125.
            float py = b.y + vy * a - 4.5F * a * a;
            float pz = b.z + vz * a;
            // The clamp stops shards sinking below the ground height given by the caller.
            if (py < b.ground + 0.03F) py = b.ground + 0.03F; // settle onto the surface
            float sz = (0.18F + 0.14F * FrostMeshes.rand(b.seed, i, 4)) * pw;
            // The orientation vector uses the current vertical speed, vy − 9a, so shards point
            // along their arc; the extra 0.001 keeps that component from being exactly zero.
            FrostMeshes.crystal(ice, last, px, py, pz, vx, vy - 9.0F * a + 0.001F, vz,
                sz, sz * 0.28F, 4, a * 12.0F + i, 0.85F, 0.97F, 1.0F, 0.85F * life, 15728880);
            float wl = 0.35F * life;
            FrostMeshes.crystal(white, last, px, py, pz, vx, vy - 9.0F * a + 0.001F, vz,
                sz, sz * 0.28F, 4, a * 12.0F + i, 0.55F * wl, 0.88F * wl, 1.0F * wl, 1.0F, 15728880);
        }
        // Rising rime mist.
        int puffs = (int) (18.0F * pw);
        float x = Math.min(1.0F, a);
        for (int i = 0; i < puffs; i++) {
            // Seed × 77 gives the mist a layout independent of the shards.
            float dx = FrostMeshes.rand(b.seed * 77L, i, 0) * 2.0F - 1.0F;
            float dy = FrostMeshes.rand(b.seed * 77L, i, 1) * 1.3F - 0.3F;
            float dz = FrostMeshes.rand(b.seed * 77L, i, 2) * 2.0F - 1.0F;
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz) + 1.0E-4F;
            // Dividing reach by dl turns (dx, dy, dz) into a unit direction. The distance eases
            // from 0.3 to 0.3 + 1.4 × power over the first second.
            float reach = (0.3F + 1.4F * pw * (1.0F - (1.0F - x) * (1.0F - x))) / dl;
            float px = b.x + dx * reach;
            float py = b.y + dy * reach;
            float pz = b.z + dz * reach;
            float ma = 0.35F * (float) Math.pow(1.0F - x, 1.3F);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.MIST), pose, camRot,
                px, py, pz, 0.5F + 0.8F * x, i, 0.85F * ma, 0.97F * ma, 1.0F * ma);
            if ((i & 1) == 0) {
                float fa = 1.0F - x;
                FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.FLAKE), pose, camRot,
                    px, py - 0.4F * x * x, pz, 0.14F, a * 4.0F + i, 0.85F * fa, 0.97F * fa, 1.0F * fa);
            }
        }
    }

    private static void drawFloor(PoseStack pose, MultiBufferSource buffers, Floor f, float t) {
        // fin and fout shape the fade; a window of zero or less means outside the tile's lifetime,
        // so nothing is drawn.
        float a = FrostMeshes.window(t, f.t0, f.t1, f.fin, f.fout) * f.scale;
        if (a <= 0.0F) return;
        // The 0.012 lift keeps the tile above the block surface.
        frostFloor(pose, buffers, f.x, f.y + 0.012F, f.z, f.radius, a, f.ang, f.glow);
    }

    /** One frost-floor tile, with an optional glow just above it. */
    private static void frostFloor(PoseStack pose, MultiBufferSource buffers,
        float x, float y, float z, float radius, float alpha, float ang, boolean glow) {
        // The glow sits 0.002 above the tile at 0.8 of its radius with its own fixed angle, so
        // layers do not coincide.
        float a = 0.75F * alpha;
        FrostMeshes.flat(FrostMeshes.light(buffers, FrostMeshes.FLOOR), pose.m_85850_(),
            x, y, z, radius, ang, 0.85F * a, 0.97F * a, 1.0F * a);
        if (glow) {
            float g = 0.35F * alpha;
            FrostMeshes.flat(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose.m_85850_(),
                x, y + 0.002F, z, radius * 0.8F, 0.0F, 0.55F * g, 0.88F * g, 1.0F * g);
        }
    }

    // ---- Ice wave: flash + ice-shard ring + spreading frozen-floor rings ----
    private static void drawWave(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot, Wave wv, float t) {
        // Normalised wave time: 1.0 means the ring has reached full radius.
        float w = (t - wv.t0) / WAVE;
        // Detonation.
        float f = FrostMeshes.pulse(t, wv.t0, 0.35F);
        if (f > 0.0F) {
            float g = 0.9F * f;
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, camRot,
                wv.x, wv.y + 0.3F, wv.z, 3.0F, 0.0F, 0.55F * g, 0.88F * g, 1.0F * g);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.CORE), pose, camRot,
                wv.x, wv.y + 0.2F, wv.z, 1.2F, 0.0F, f, f, f);
        }
        // Ring of ice shards blasting off the point along the radius.
        if (w >= 0.0F && w <= 1.6F) {
            // Ease-out radius: r = radius × (1 − (1 − w)²), held at full radius after w = 1.
            float r = wv.radius * (1.0F - (1.0F - Math.min(1.0F, w)) * (1.0F - Math.min(1.0F, w)));
            // The edge rings fade between w = 0.9 and w = 1.6, the stage's end (0.672 s).
            float a = 1.0F - FrostMeshes.smooth((w - 0.9F) / 0.7F);
            // Pulse ring / spreading chill at the edge.
            FrostMeshes.flat(FrostMeshes.light(buffers, FrostMeshes.RING), pose.m_85850_(),
                wv.x, wv.y + 0.03F, wv.z, r * 1.02F, 0.0F, 0.85F * (0.75F * a), 0.97F * (0.75F * a), 1.0F * (0.75F * a));
            FrostMeshes.flat(FrostMeshes.light(buffers, FrostMeshes.RING), pose.m_85850_(),
                wv.x, wv.y + 0.035F, wv.z, r * 1.07F, 0.0F, 0.55F * (0.45F * a), 0.88F * (0.45F * a), 1.0F * (0.45F * a));
            // Shards stand only while w < 1.05; life is sin(π(w − 0.05)), rising from 0 at w 0.05
            // to a peak at 0.55 and back to 0.
            if (w < 1.05F) {
                float life = Mth.m_14031_((float) Math.PI * Math.min(1.0F, Math.max(0.0F, w - 0.05F)));
                if (life > 0.0F) {
                    VertexConsumer ice = FrostMeshes.ice(buffers);
                    VertexConsumer white = FrostMeshes.light(buffers, FrostMeshes.WHITE);
                    int n = RIDGE_H.length;
                    for (int i = 0; i < n; i++) {
                        // Spikes are spaced 2π/44 apart plus jitter and lean outward (c × 0.5, s ×
                        // 0.5), away from the centre.
                        float ang = i * 6.2831855F / n + RIDGE_J[i];
                        float c = Mth.m_14089_(ang);
                        float s = Mth.m_14031_(ang);
                        float px = wv.x + c * r;
                        float pz = wv.z + s * r;
                        float h = RIDGE_H[i] * life;
                        FrostMeshes.spike(ice, pose.m_85850_(), px, wv.y, pz, 0.09F, h, c * 0.50F, 1.0F, s * 0.50F, 5, ang,
                            0.85F, 0.97F, 1.0F, 0.85F, 15728880);
                        float k = 0.3F;
                        FrostMeshes.spike(white, pose.m_85850_(), px, wv.y, pz, 0.09F, h, c * 0.50F, 1.0F, s * 0.50F, 5, ang,
                            0.55F * k, 0.88F * k, 1.0F * k, 1.0F, 15728880);
                        // Mist on every third spike: 15 puffs for 44 spikes.
                        if (i % 3 == 0) {
                            float m = 0.35F * life;
                            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.MIST), pose, camRot,
                                px, wv.y + 0.3F, pz, 0.9F, ang, 0.85F * m, 0.97F * m, 1.0F * m);
                        }
                    }
                }
            }
        }
        // Frozen-floor ring spreading out under the wave.
        float floorA = FrostMeshes.window(t, wv.t0, wv.end, 0.05F, 0.6F);
        if (floorA > 0.0F) {
            float x = Math.min(1.0F, Math.max(0.0F, w));
            float rr = wv.radius * (1.0F - (1.0F - x) * (1.0F - x));
            // Two stacked layers at different heights, angles and minimum radii (0.3 and 0.2), so
            // there is always a visible patch at the centre.
            frostFloor(pose, buffers, wv.x, wv.y + 0.012F, wv.z, Math.max(0.3F, rr), floorA * 0.55F, 20F, false);
            frostFloor(pose, buffers, wv.x, wv.y + 0.014F, wv.z, Math.max(0.2F, rr * 0.55F), floorA * 0.35F, 65F, false);
        }
    }

    // ---- Feet spikes: a ring of spikes around the entity's feet, a frost floor under
    //      it and a few rising flakes; the last known position is kept if the entity
    //      goes missing ----
    private static void drawFeet(ClientLevel level, PoseStack pose, MultiBufferSource buffers,
        Quaternionf camRot, Feet f, float t, float partial) {
        // Expired rings are skipped at once; the burst and removal happen in onClientTick.
        if (t > f.t1) return;
        Entity e = level.m_6815_(f.entityId);
        if (e != null) {
            Vec3 p = e.m_20318_(partial);
            f.lastX = (float) p.f_82479_;
            f.lastY = (float) p.f_82480_;
            f.lastZ = (float) p.f_82481_;
        } else if (f.lastX == 0.0F && f.lastY == 0.0F && f.lastZ == 0.0F) {
            return;
        }
        // Spikes grow in over the first 0.15 s, and the spike radius grows from half to full.
        float g = FrostMeshes.smooth((t - f.t0) / 0.15F);
        VertexConsumer ice = FrostMeshes.ice(buffers);
        VertexConsumer white = FrostMeshes.light(buffers, FrostMeshes.WHITE);
        int n = FEET_BIG.length;
        for (int i = 0; i < n; i++) {
            // Eleven spikes, one per FEET_BIG row, on radius 0.32 × the row's scale; they lean
            // inward (−c, −s), unlike the wave's outward spikes.
            float ang = i * 6.2831855F / n + FEET_BIG[i][0];
            float r = 0.32F * FEET_BIG[i][1];
            float c = Mth.m_14089_(ang);
            float s = Mth.m_14031_(ang);
            float h = FEET_BIG[i][2] * g;
            float rad = 0.14F * (0.5F + 0.5F * g);
            FrostMeshes.spike(ice, pose.m_85850_(), f.lastX + c * r, f.lastY, f.lastZ + s * r, rad, h,
                -c * 0.35F, 1.0F, -s * 0.35F, 5, ang, 0.85F, 0.97F, 1.0F, 0.85F, 15728880);
            float k = 0.25F * g;
            FrostMeshes.spike(white, pose.m_85850_(), f.lastX + c * r, f.lastY, f.lastZ + s * r, rad, h,
                -c * 0.35F, 1.0F, -s * 0.35F, 5, ang, 0.55F * k, 0.88F * k, 1.0F * k, 1.0F, 15728880);
        }
        // Frost floor under the entity + the occasional rising flake.
        frostFloor(pose, buffers, f.lastX, f.lastY + 0.018F, f.lastZ, 0.7F, g, f.entityId * 30.0F, true);
        float fa = 0.7F * g;
        for (int i = 0; i < 6; i++) {
            // Each flake loops every 1.6 s at height 2 × (1 − x), starting two blocks up and
            // sinking to the feet as x grows; sin(πx) fades it at both ends.
            float x = (t / 1.6F + FrostMeshes.rand(f.entityId, i, 0)) % 1.0F;
            float ang = FrostMeshes.rand(f.entityId, i, 1) * 6.28F;
            float rr = 0.5F * (0.4F + 0.6F * FrostMeshes.rand(f.entityId, i, 2));
            float a = fa * Mth.m_14031_((float) Math.PI * x);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.FLAKE), pose, camRot,
                f.lastX + Mth.m_14089_(ang) * rr + Mth.m_14031_(t * 3.0F + i) * 0.08F, f.lastY + 2.0F * (1.0F - x),
                f.lastZ + Mth.m_14031_(ang) * rr, 0.12F, t * 2.0F + i, 0.85F * a, 0.97F * a, 1.0F * a);
        }
    }

    // ---- Ice-slide shard-powder: kicks thrown back, sideways and up under gravity,
    //      fading out ----
    private static void drawPowder(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot, Powder p, float t) {
        float age = t - p.t0;
        if (age < 0.0F || age > 0.7F) return;
        float back = age * 1.2F;              // trailing behind the motion
        // Vertical arc 0.12 + 1.8 a − 5 a², which peaks near 0.28 at 0.18 s. Mist shows until
        // about 0.41 s and flakes until about 0.40 s, when the arc drops under the thresholds
        // below.
        float up = 0.12F + age * 1.8F - 5.0F * age * age;
        float out = p.side * (0.45F + age * 2.2F); // diverging sideways
        float sx = -p.dirZ;                   // side axis = motion rotated 90°
        float sz = p.dirX;
        float x = p.x - p.dirX * back + sx * out;
        float y = p.y + up;
        float z = p.z - p.dirZ * back + sz * out;
        if (up > 0.02F) { // a touch of rime where it leaves the ice
            float a = 0.5F * (1.0F - age / 0.7F);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.MIST), pose, camRot,
                x, y, z, 0.35F + age * 1.4F, p.index, 0.85F * a, 0.97F * a, 1.0F * a);
        }
        if (p.index % 3 == 0 && up > 0.05F) {
            float a = 1.0F - age / 0.7F;
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.FLAKE), pose, camRot,
                x, y + 0.1F, z, 0.14F, age * 9.0F + p.side, 0.85F * a, 0.97F * a, 1.0F * a);
        }
    }

    // ---- Ice-slide wake: an ice quad under the floe with a brighter streak above it,
    //      plus two small spikes on every other segment; each segment melts away over
    //      0.6 seconds after its melt time ----
    private static void drawWake(PoseStack pose, MultiBufferSource buffers, Quaternionf camRot, Wake w, float t) {
        // The melt factor stays at 1 until the melt time, then smooth fades it to 0 over 0.6 s;
        // the prune removes the segment just after.
        float melt = 1.0F - FrostMeshes.smooth((t - w.melt) / 0.6F);
        // Segments start fading in at spawn time; with a 0.1 s window they appear almost at once.
        float a = melt * FrostMeshes.smooth((t - w.t0) / 0.1F); // quick form under the floe
        // The side vector is the direction turned a quarter turn, giving a strip 1.1 wide for a
        // unit direction.
        float sx = -w.dirZ * 0.55F; // half-width of the strip
        float sz = w.dirX * 0.55F;
        // Each segment spans the half block behind its recorded position.
        float x0 = w.x - w.dirX * 0.5F;
        float z0 = w.z - w.dirZ * 0.5F;
        if (a > 0.0F) {
            float y = w.y + 0.02F; // hovering over the gliding surface
            // Corners in order: back-left, front-left, front-right, back-right.
            float[] xyz = {x0 - sx, y, z0 - sz, w.x - sx, y, w.z - sz, w.x + sx, y, w.z + sz, x0 + sx, y, z0 + sz};
            // The texture u coordinate advances 0.5 per segment index, so adjacent segments tile
            // without a seam.
            float u0 = w.index * 0.5F;
            float u1 = u0 + 0.5F;
            FrostMeshes.quad(FrostMeshes.ice(buffers), pose.m_85850_(), xyz, new float[] {
                u0, -0.55F, u1, -0.55F, u1, 0.55F, u0, 0.55F}, 0.85F, 0.97F, 1.0F, 0.55F * a, 15728880);
            // Brighter streak just above it.
            float k = 0.4F * a;
            // Raises only the y entries (indices 1, 4, 7, 10), reusing the same corners for the
            // streak.
            for (int i = 1; i < 12; i += 3) xyz[i] = w.y + 0.03F;
            FrostMeshes.quad(FrostMeshes.light(buffers, FrostMeshes.STREAK), pose.m_85850_(), xyz, new float[] {
                0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F}, 0.55F * k, 0.88F * k, 1.0F * k, 1.0F, 15728880);
            // A sparse tuft every other tile: two packed little spikes off the strip.
            if ((w.index & 1) == 0) {
                for (int side = -1; side <= 1; side += 2) {
                    // Seeded by segment index, so a tuft keeps the same place and height every
                    // frame.
                    float along = FrostMeshes.rand(300 + w.index, side, 0) * 0.5F;
                    float px = x0 + w.dirX * along + (-w.dirZ) * side * 0.5F;
                    float pz = z0 + w.dirZ * along + w.dirX * side * 0.5F;
                    float h = (0.12F + 0.14F * FrostMeshes.rand(300 + w.index, side, 1)) * a;
                    FrostMeshes.spike(FrostMeshes.ice(buffers), pose.m_85850_(), px, w.y, pz, 0.06F, h,
                        -w.dirZ * side * 0.7F, 1.0F, w.dirX * side * 0.7F, 4, w.index, 0.85F, 0.97F, 1.0F,
                        0.85F * a, 15728880);
                    float s = 0.25F * a;
                    FrostMeshes.spike(FrostMeshes.light(buffers, FrostMeshes.WHITE), pose.m_85850_(), px, w.y, pz, 0.06F, h,
                        -w.dirZ * side * 0.7F, 1.0F, w.dirX * side * 0.7F, 4, w.index, 0.55F * s, 0.88F * s, 1.0F * s, 1.0F,
                        15728880);
                }
            }
        }
        // And a rime wisp where each patch melts away.
        float mt = (t - w.melt) / 0.6F;
        // The wisp appears only during the 0.6 s melt on even segments, rising 0.7 blocks as it
        // fades.
        if (mt > 0.0F && mt < 1.0F && (w.index & 1) == 0) {
            float m = 0.3F * (1.0F - mt);
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.MIST), pose, camRot,
                x0 + w.dirX * 0.25F, w.y + 0.3F + mt * 0.7F, z0 + w.dirZ * 0.25F, 0.9F + mt, w.index,
                0.85F * m, 0.97F * m, 1.0F * m);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Prunes at END so effects started during the tick are seen first. Empty lists skip
        // everything, including FLOES cleanup.
        if (event.phase != TickEvent.Phase.END || isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // With no level, all effects and the glide are dropped.
            clear();
            return;
        }
        float t = now(0.0F);
        GATHERS.removeIf(g -> t > g.t1 + 0.1F);
        // Kept 0.4 s past the slam, covering the landing glow's 0.35 s pulse.
        PATH_GATHERS.removeIf(g -> t > g.t0 + PATH_SLAM_SECONDS + 0.4F);
        PUFFS.removeIf(p -> t > p.t0 + 0.7F);
        BURSTS.removeIf(b -> t > b.t0 + 1.4F);
        FLOORS.removeIf(f -> t > f.t1);
        // Kept until both the floor ends and the ring stage ends, 1.6 × WAVE = 0.672 s.
        WAVES.removeIf(w -> t > Math.max(w.end, w.t0 + 0.672F));
        POWDER.removeIf(p -> t > p.t0 + 0.7F);
        // Matches the 0.6 s melt fade in drawWake.
        WAKE.removeIf(w -> t > w.melt + 0.6F);
        // Expired feet effects release one final frost burst at their last known
        // position, which survives the entity unloading.
        Iterator<Feet> it = FEET.iterator();
        while (it.hasNext()) {
            Feet f = it.next();
            if (t < f.t1) continue;
            // Bursts at most once, and only if a position was ever cached: 10 shards at power
            // 0.55, settling on the entity's last foot height.
            if (!f.released && (f.lastX != 0.0F || f.lastY != 0.0F || f.lastZ != 0.0F)) {
                f.released = true;
                burst(f.lastX, f.lastY + 0.35F, f.lastZ, 10, 0.55F, f.lastY);
            }
            it.remove();
        }
        // Drops tracks whose floe id no longer resolves in the level.
        FLOES.entrySet().removeIf(entry -> level.m_6815_(entry.getKey()) == null);
    }

    /**
     * Resets every list, the floe tracks and the glide; the counter keeps running.
     */
    private static void clear() {
        glide = null;
        GATHERS.clear();
        PATH_GATHERS.clear();
        PUFFS.clear();
        BURSTS.clear();
        FLOORS.clear();
        WAVES.clear();
        FEET.clear();
        POWDER.clear();
        WAKE.clear();
        FLOES.clear();
    }

    /**
     * Logout clears everything so no effects or glide carry into the next world.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
