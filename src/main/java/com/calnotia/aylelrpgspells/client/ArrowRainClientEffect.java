/*
 * Keeps a client-side list of active arrow rains; start() creates each one with a centre, radius,
 * wave count and timing, stamped with the level's current m_46467_ value. Every frame after
 * particles, onRenderLevel recomputes each arrow's position purely from the rain's seed, the wave
 * and arrow indices and the interpolated time. Nothing is stored per arrow, and a given arrow
 * lands at the same spot on every frame. onClientTick drops finished rains and spawns impact
 * particles once per wave on its exact hit tick, and logging out empties the list.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.entity.DoubleArrowRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Version cliente de la pluie de flèches : pure décoration. Des flèches
 * tombent par vagues et restent un moment plantées dans le sol, puis
 * disparaissent. Aucune entité n'est créée : chaque flèche est dessinée
 * directement via {@code DoubleArrowRenderer} à partir de données locales
 * (position + temps), sans jamais passer par {@code level.addFreshEntity}.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = CalnotiaRPGSpells.MOD_ID, value = Dist.CLIENT)
public final class ArrowRainClientEffect {

    /**
     * All timings are in ticks: an arrow falls FALL_HEIGHT blocks over FALL_TICKS, then stays
     * planted for STUCK_TICKS. Each arrow lands up to STAGGER ticks before or after its wave's hit
     * tick.
     */
    private static final float FALL_TICKS = 8f;
    private static final float STUCK_TICKS = 12f;
    private static final float FALL_HEIGHT = 14f;
    private static final float TILT_DEGREES = 14f;
    private static final float STAGGER = 2f;
    /**
     * Caps the per-wave count that the Rain constructor derives from the radius.
     */
    private static final int MAX_ARROWS_PER_WAVE = 40;

    /**
     * One rain's fixed parameters; only lastImpactWave changes after construction.
     */
    private static final class Rain {
        final double x, y, z;
        final float radius;
        final int waves;
        final int firstDelay;
        final int interval;
        final int arrowsPerWave;
        final long start;
        final long seed;
        final float yaw;
        /**
         * Starts at -1 so that wave 0 still passes the lastImpactWave >= w check in onClientTick.
         */
        long lastImpactWave = -1;

        Rain(double x, double y, double z, float radius, int waves, int firstDelay, int interval, long start) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.waves = waves;
            this.firstDelay = firstDelay;
            this.interval = interval;
            this.start = start;
            // The count grows with area: radius 3 gives 6 + round(22.5) = 29 arrows, while radius
            // 4 gives 6 + 40 = 46, which is capped to 40.
            this.arrowsPerWave = Math.min(MAX_ARROWS_PER_WAVE, 6 + Math.round(radius * radius * 2.5f));
            // The seed depends only on the centre and the start time, so two rains started on the
            // same tick at the same spot draw identical arrows.
            this.seed = Double.doubleToLongBits(x * 31.0 + z * 17.0 + start);
            // Channel 7 at wave 0, arrow 0 gives one yaw that every arrow of this rain shares.
            this.yaw = (float) (rand(seed, 0, 0, 7) * 360.0);
        }

        long hitTick(int wave) {
            // Example: start 1000, firstDelay 20, interval 10 puts wave 2's hit at 1000 + 20 + 20
            // = 1040.
            return start + firstDelay + (long) interval * wave;
        }

        /**
         * With 3 waves on the numbers above, the last hit is 1040, so the rain ends at 1040 + 14 +
         * 1 = 1055.
         */
        long endTick() {
            // Dernière flèche possible : impact décalé de STAGGER, puis STUCK_TICKS plantée au sol
            return hitTick(waves - 1) + (long) (STAGGER + STUCK_TICKS) + 1L;
        }
    }

    /**
     * Shared by all three handlers with no locking.
     */
    private static final List<Rain> RAINS = new ArrayList<>();

    public static void start(double x, double y, double z, float radius,
                              int waves, int firstDelay, int interval) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level there is no time to stamp, so the request is silently dropped.
        if (level == null) return;
        // The clamps keep every value at least 1: waves 0 would make endTick use hitTick(-1), and
        // a firstDelay of 0 would put the first hit on the start tick itself.
        RAINS.add(new Rain(x, y, z, radius, Math.max(1, waves), Math.max(1, firstDelay),
                Math.max(1, interval), level.m_46467_()));
    }

    /** Pseudo-aléatoire déterministe keyé sur (pluie, vague, flèche, canal), uniforme dans [0, 1). */
    private static double rand(long seed, int wave, int arrow, int channel) {
        // Each index is multiplied by its own constant and XORed into the seed, then the bits are
        // mixed by shifts and a multiply. Equal inputs therefore always give equal outputs across
        // frames.
        long h = seed ^ (wave * 0x9E3779B97F4A7C15L) ^ (arrow * 0xC13FA9A902A6328FL) ^ (channel * 0x165667B19E3779F9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // The top 53 bits are scaled by 2^-53, which yields a double in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The cheap empty check comes first, because this handler runs for every render stage.
        if (RAINS.isEmpty()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The partial tick makes the time fractional, so falling arrows move smoothly between
        // ticks.
        long gameTime = level.m_46467_();

        for (Rain rain : RAINS) {
            // Times are measured from the rain's start so they stay small enough for float.
            float now = (gameTime - rain.start) + event.getPartialTick();
            for (int w = 0; w < rain.waves; w++) {
                float hit = rain.hitTick(w) - rain.start;
                // This skips a whole wave when no arrow in it can be visible. The earliest arrow
                // starts falling at hit - STAGGER - FALL_TICKS, and the latest disappears at hit +
                // STAGGER + STUCK_TICKS.
                if (now < hit - STAGGER - FALL_TICKS) continue;
                if (now > hit + STAGGER + STUCK_TICKS) continue;
                for (int i = 0; i < rain.arrowsPerWave; i++) {
                    // Gives an offset in [-STAGGER, STAGGER), so arrows in one wave do not all
                    // land on the same instant.
                    float localOffset = (float) (rand(rain.seed, w, i, 1) * 2.0 - 1.0) * STAGGER;
                    float land = hit + localOffset;
                    // local is the time since this arrow began falling. Example: hit 1040 with
                    // offset +1 lands at 1041 and starts falling at 1033; at now 1037, local is 4
                    // and fall is 14 * (1 - 4/8) = 7 blocks.
                    float local = now - (land - FALL_TICKS);
                    if (local < 0 || local > FALL_TICKS + STUCK_TICKS) continue;

                    // Taking the square root of the uniform value spreads the points evenly over
                    // the disc's area instead of bunching them at the centre.
                    double dist = Math.sqrt(rand(rain.seed, w, i, 2)) * rain.radius;
                    double angle = rand(rain.seed, w, i, 3) * Math.PI * 2;
                    double px = rain.x + Math.cos(angle) * dist;
                    double pz = rain.z + Math.sin(angle) * dist;
                    double fall = local < FALL_TICKS ? FALL_HEIGHT * (1.0 - (local / FALL_TICKS)) : 0.0;
                    // Landed arrows rest 0.2 below the rain's y; while falling they are lifted by
                    // the remaining fall.
                    double py = rain.y - 0.2 + fall;

                    // Décalage horizontal le long de la chute : tan(TILT_DEGREES) =
                    // rapport décalage horizontal / hauteur de chute, pour que la
                    // trajectoire suive l'inclinaison de la flèche.
                    double drift = Math.tan(Math.toRadians(TILT_DEGREES)) * fall;
                    // The drift shrinks with fall and reaches 0 on landing, so the arrow ends
                    // exactly at the sampled point. At 7 blocks of fall, tan(14°) of about 0.249
                    // gives about 1.75 blocks of drift.
                    px -= Math.sin(Math.toRadians(rain.yaw)) * drift;
                    pz += Math.cos(Math.toRadians(rain.yaw)) * drift;

                    // Every push here is matched by the pop after renderArrow, so the caller's
                    // pose stack is left unchanged.
                    poseStack.m_85836_();
                    // Positions are made relative to the camera by subtracting its position.
                    poseStack.m_85837_(px - cam.f_82479_, py - cam.f_82480_, pz - cam.f_82481_);
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(-rain.yaw));
                    // Inclinaison de TILT_DEGREES par rapport à la verticale.
                    poseStack.m_252781_(Axis.f_252403_.m_252977_(-(90f - TILT_DEGREES)));
                    // Décale le modèle d'une unité sur l'axe X local.
                    poseStack.m_252880_(-1f, 0f, 0f);
                    // Light is sampled half a block above the arrow's position.
                    int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(px, py + 0.5, pz));
                    DoubleArrowRenderer.renderArrow(poseStack, buffers, light);
                    poseStack.m_85849_();
                }
            }
        }
        // Runs once after all rains are drawn, not once per arrow.
        buffers.m_109911_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (RAINS.isEmpty()) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Rains are tied to the current level, so losing the level discards them all.
        if (level == null) { RAINS.clear(); return; }
        long now = level.m_46467_();
        // Besides finished rains, this also drops any rain whose start is later than the current
        // time, for example if the m_46467_ value moves backwards.
        RAINS.removeIf(r -> now > r.endTick() || now < r.start);

        for (Rain rain : RAINS) {
            for (int w = 0; w < rain.waves; w++) {
                // Impacts fire only on the exact hit tick; lastImpactWave stops the same wave from
                // firing twice if that tick is seen again.
                if (now != rain.hitTick(w)) continue;
                if (rain.lastImpactWave >= w) continue;
                rain.lastImpactWave = w;
                // Example: radius 3 gives 4 + 12 = 16 impact points.
                int count = 4 + Math.round(rain.radius * 4);
                for (int k = 0; k < count; k++) {
                    // This uses the level's random rather than the rain seed, so impact particles
                    // differ from one rain to the next.
                    double dist = Math.sqrt(level.f_46441_.m_188500_()) * rain.radius;
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2;
                    double px = rain.x + Math.cos(angle) * dist;
                    double pz = rain.z + Math.sin(angle) * dist;
                    level.m_7106_(ParticleTypes.f_123797_, px, rain.y + 0.1, pz, 0, 0.15, 0);
                    // Only even k also get the second particle, which is half of the points,
                    // rounded up.
                    if ((k & 1) == 0) {
                        level.m_7106_(ParticleTypes.f_123759_, px, rain.y + 0.05, pz, 0, 0.02, 0);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout stops rains from one session carrying over into the next world.
        RAINS.clear();
    }

    private ArrowRainClientEffect() {}
}
