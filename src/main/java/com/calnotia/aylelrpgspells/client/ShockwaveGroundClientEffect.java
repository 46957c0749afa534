/*
 * Plays a client-side ground shockwave. start samples ground blocks along a line in three lanes
 * and queues a Wave of Cells whose start ticks grow with distance, so blocks pop up one after
 * another. Each frame, onRenderLevel uses a Cell's local age to draw a lifted copy of its block, a
 * dark layer over the spot, a tumbling debris chunk, then a fading crack overlay. onClientTick
 * fires each Cell's lift and landing effects once and drops finished Waves from the shared WAVES
 * list, which logging out also clears.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class ShockwaveGroundClientEffect {

    private static final float RISE_TICKS = 4.0f;
    private static final float FALL_TICKS = 11.0f;
    private static final float BOUNCE_TICKS = 4.0f;
    private static final float CRACK_TICKS = 24.0f;

    /**
     * The per-cell timeline in ticks of local age is: rise from 0 to 4, fall from 4 to 15
     * (LANDED), bounce until 19, then cracks until 39 (CELL_END).
     */
    private static final float LANDED = RISE_TICKS + FALL_TICKS;
    private static final float CELL_END = LANDED + CRACK_TICKS;

    private static final float PEAK_MIN = 1.1f;
    private static final float PEAK_MAX = 1.8f;

    private static final float CENTER_BOOST = 1.15f;

    private static final float TILT_DEGREES = 25.0f;
    private static final float SPIN_DEGREES = 35.0f;

    private static final float SPREAD_MIN = 0.25f;
    private static final float SPREAD_MAX = 0.5f;

    private static final float DEBRIS_SCALE = 0.28f;
    private static final float DEBRIS_GRAVITY = 0.045f;

    private static final int MAX_CELLS = 128;

    /**
     * One ground block of a wave with its fixed random motion. lifted and landed are its only
     * mutable state and make the tick bursts fire once each.
     */
    private static final class Cell {
        final BlockPos pos;
        final BlockState state;
        final int lane;
        final float startTick;
        final float peak;
        final float tiltX;
        final float tiltZ;
        final float spin;
        final float spread;
        final float debrisVx;
        final float debrisVy;
        final float debrisVz;
        boolean lifted;
        boolean landed;

        Cell(BlockPos pos, BlockState state, int lane, float startTick, long seed, int i) {
            this.pos = pos;
            this.state = state;
            this.lane = lane;
            this.startTick = startTick;
            // Each value reads its own rand channel, so all are fixed by seed and index. peak is
            // 1.1 to 1.8 blocks, or 1.265 to 2.07 for the centre lane.
            float boost = lane == 0 ? CENTER_BOOST : 1.0f;
            this.peak = (PEAK_MIN + (PEAK_MAX - PEAK_MIN) * rand(seed, i, 1)) * boost;
            this.tiltX = (rand(seed, i, 2) * 2f - 1f) * TILT_DEGREES;
            this.tiltZ = (rand(seed, i, 3) * 2f - 1f) * TILT_DEGREES;
            this.spin = (rand(seed, i, 4) * 2f - 1f) * SPIN_DEGREES;
            // spread takes the lane's sign, matching the lane offset in start, so the side lanes
            // drift outward by 0.25 to 0.5 and the centre lane never drifts.
            this.spread = lane * (SPREAD_MIN + (SPREAD_MAX - SPREAD_MIN) * rand(seed, i, 5));
            this.debrisVx = (rand(seed, i, 6) * 2f - 1f) * 0.10f;
            // Debris rises at 0.25 to 0.4 per tick, with at most 0.1 per tick on each horizontal
            // axis.
            this.debrisVy = 0.25f + rand(seed, i, 7) * 0.15f;
            this.debrisVz = (rand(seed, i, 8) * 2f - 1f) * 0.10f;
        }
    }

    /**
     * sideX and sideZ are the direction turned a quarter turn, the same vector start uses to
     * offset the lanes. lastStart is 0 until cells are added, then holds the largest cell start
     * tick.
     */
    private static final class Wave {
        final List<Cell> cells = new ArrayList<>();
        final float sideX;
        final float sideZ;
        final long start;
        float lastStart;

        Wave(float dirX, float dirZ, long start) {
            this.sideX = -dirZ;
            this.sideZ = dirX;
            this.start = start;
        }

        /**
         * The last tick any cell can still be live. A wave starting at 1000 whose last cell starts
         * at 3.5 ends at 1000 + ceil(42.5) + 1 = 1044.
         */
        long endTick() {
            return start + (long) Math.ceil(lastStart + CELL_END) + 1;
        }
    }

    private static final List<Wave> WAVES = new ArrayList<>();

    /**
     * Does nothing without a client level. Samples from 0.5 up to length in one-block steps, three
     * lanes per step. A point at distance d starts d / speed ticks after the wave, so d = 4.5 at
     * speed 2 starts at 2.25.
     */
    public static void start(double ox, double oy, double oz, float dirX, float dirZ,
                             float length, float halfWidth, float speed) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        Wave wave = new Wave(dirX, dirZ, now);
        // The seed depends only on ox, oz and the start tick, so a repeat at the same spot and
        // tick gets the same motion.
        long seed = Double.doubleToLongBits(ox * 31.0 + oz * 17.0 + now);
        // Side lanes sit at most one block off the centre line: halfWidth 1 gives 0.5, and 1.5 or
        // more gives 1. At 0.5 all three lanes hit one block, and the duplicate check keeps only
        // the first.
        double laneOffset = Math.min(1.0, halfWidth - 0.5);
        int i = 0;
        for (double d = 0.5; d < length && wave.cells.size() < MAX_CELLS; d += 1.0) {
            for (int lane : new int[] {0, -1, 1}) {
                double off = lane * laneOffset;
                double x = ox + dirX * d - dirZ * off;
                double z = oz + dirZ * d + dirX * off;
                BlockPos ground = findGround(level, x, oy, z);
                if (ground == null) {
                    continue;
                }
                // Several sample points can resolve to one block, as on diagonals or with narrow
                // lanes. Keeping one Cell per block stops it being lifted and cracked twice.
                boolean duplicate = false;
                for (Cell c : wave.cells) {
                    if (c.pos.equals(ground)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) {
                    continue;
                }
                float startTick = (float) (d / speed);
                // i advances only for kept cells, so every Cell gets its own set of random values.
                wave.cells.add(new Cell(ground, level.m_8055_(ground), lane, startTick, seed, i++));
                wave.lastStart = Math.max(wave.lastStart, startTick);
            }
        }
        // A line with no usable ground queues nothing, leaving the render and tick handlers idle.
        if (!wave.cells.isEmpty()) {
            WAVES.add(wave);
        }
    }

    /**
     * Looks at most three blocks down from just below y. The first block that passes the first
     * state check is the only candidate. If it is not a MODEL render shape, fails the fluid check,
     * or the block above fails the empty-shape check, the search ends with null rather than going
     * deeper.
     */
    private static BlockPos findGround(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y - 0.2, z);
        for (int i = 0; i < 3; i++) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_()) {
                if (state.m_60799_() != RenderShape.MODEL || !state.m_60819_().m_76178_()) {
                    return null;
                }
                BlockPos above = pos.m_7494_();
                if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                    return null;
                }
                return pos;
            }
            pos = pos.m_7495_();
        }
        return null;
    }

    /**
     * Mixes seed, index and channel through multiplies and xor-shifts, then scales the top 53 bits
     * to a float between 0 and 1. Equal inputs always give equal output.
     */
    private static float rand(long seed, int index, int channel) {
        long h = seed ^ (index * 0x9E3779B97F4A7C15L) ^ (channel * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (float) ((h >>> 11) * (1.0 / (1L << 53)));
    }

    /**
     * Height above the rest position at a local age. A quarter sine reaches peak at 4, then peak
     * times (1 - k squared) falls to 0 at 15, then a 0.12-block bounce ends at 19. For example,
     * local 9.5 gives k = 0.5, which is 0.75 of peak.
     */
    private static float heightAt(Cell cell, float local) {
        if (local < RISE_TICKS) {
            return cell.peak * (float) Math.sin(local / RISE_TICKS * (Math.PI * 0.5));
        }
        if (local < LANDED) {
            float k = (local - RISE_TICKS) / FALL_TICKS;
            return cell.peak * (1.0f - k * k);
        }
        if (local < LANDED + BOUNCE_TICKS) {
            return 0.12f * (float) Math.sin((local - LANDED) / BOUNCE_TICKS * Math.PI);
        }
        return 0.0f;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing only at the AFTER_PARTICLES stage keeps the effect to one pass per frame, and
        // nothing is fetched when no wave is queued.
        if (WAVES.isEmpty()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        MultiBufferSource.BufferSource crumbling = mc.m_91269_().m_110108_();
        BlockRenderDispatcher blocks = mc.m_91289_();
        BlockState pitState = Blocks.f_220864_.m_49966_();
        int pitLight = LightTexture.m_109885_(1, 2);
        // The partial tick smooths motion between game ticks; the tick handler works in whole
        // ticks.
        double now = level.m_46467_() + (double) event.getPartialTick();
        boolean anyCrack = false;

        for (Wave wave : WAVES) {
            for (Cell cell : wave.cells) {
                float local = (float) (now - wave.start - cell.startTick);
                // Cells not yet started or past their cracks are skipped here but stay in the wave
                // until onClientTick removes the whole wave.
                if (local < 0.0f || local > CELL_END) {
                    continue;
                }
                BlockPos pos = cell.pos;
                // Light is taken from the block above, where the lifted copy and the debris are
                // drawn.
                int light = LevelRenderer.m_109541_(level, pos.m_7494_());

                float h = heightAt(cell, local);
                if (h > 0.02f) {
                    // wob goes 0, 1, 0 at local 0, 7.5 and 15, so drift, spin and tilt peak
                    // mid-air and are gone by landing. At local 3.75 it is about 0.71.
                    float wob = (float) Math.sin(Math.min(1.0f, local / LANDED) * Math.PI);
                    double sx = wave.sideX * cell.spread * wob;
                    double sz = wave.sideZ * cell.spread * wob;
                    poseStack.m_85836_();
                    // The camera position is subtracted because these coordinates are placed
                    // relative to the camera. h raises the copy above the real block.
                    poseStack.m_85837_(pos.m_123341_() + sx - cam.f_82479_,
                            pos.m_123342_() + h - cam.f_82480_,
                            pos.m_123343_() + sz - cam.f_82481_);
                    // Moving half a block in, rotating and moving back makes the rotations turn
                    // about the block centre.
                    poseStack.m_252880_(0.5f, 0.5f, 0.5f);
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(cell.spin * wob));
                    poseStack.m_252781_(Axis.f_252529_.m_252977_(cell.tiltX * wob));
                    poseStack.m_252781_(Axis.f_252403_.m_252977_(cell.tiltZ * wob));
                    poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
                    blocks.m_110912_(cell.state, poseStack, buffers, light,
                            OverlayTexture.f_118083_);
                    poseStack.m_85849_();
                }

                // While the block is clearly airborne, pitState is squashed to 0.01 of a block and
                // laid 0.002 above the top face to darken the spot. Packed light 1 and 2 keeps it
                // dim.
                if (h > 0.05f && local < LANDED) {
                    poseStack.m_85836_();
                    poseStack.m_85837_(pos.m_123341_() - cam.f_82479_,
                            pos.m_123342_() + 1.002 - cam.f_82480_,
                            pos.m_123343_() - cam.f_82481_);
                    poseStack.m_85841_(1.0f, 0.01f, 1.0f);
                    blocks.m_110912_(pitState, poseStack, buffers, pitLight,
                            OverlayTexture.f_118083_);
                    poseStack.m_85849_();
                }

                if (local < LANDED + 5.0f) {
                    // Debris follows dy = vy t - 0.5 g t squared. With vy 0.3 it peaks about 1
                    // block up near t 6.7 and falls past -0.2, where it stops being drawn, near t
                    // 14. It is never drawn past local 20.
                    double dy = cell.debrisVy * local - 0.5 * DEBRIS_GRAVITY * local * local;
                    if (dy > -0.2) {
                        poseStack.m_85836_();
                        poseStack.m_85837_(pos.m_123341_() + 0.5 + cell.debrisVx * local - cam.f_82479_,
                                pos.m_123342_() + 1.1 + dy - cam.f_82480_,
                                pos.m_123343_() + 0.5 + cell.debrisVz * local - cam.f_82481_);
                        poseStack.m_252781_(Axis.f_252529_.m_252977_(local * 23.0f));
                        poseStack.m_252781_(Axis.f_252403_.m_252977_(local * 17.0f));
                        // The block is scaled to 0.28 and shifted by half a unit, so the small
                        // block is centred on the debris point.
                        poseStack.m_85841_(DEBRIS_SCALE, DEBRIS_SCALE, DEBRIS_SCALE);
                        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
                        blocks.m_110912_(cell.state, poseStack, buffers, light,
                                OverlayTexture.f_118083_);
                        poseStack.m_85849_();
                    }
                }

                if (local >= LANDED) {
                    // Ten crumbling stages, fading from most to least cracked.
                    int stage = 9 - (int) ((local - LANDED) / CRACK_TICKS * 10.0f);
                    // The stage falls from 9 at landing by one every 2.4 ticks and reaches -1 at
                    // local 39, which ends the overlay. At local 27 it is 9 - 5 = 4.
                    if (stage >= 0) {
                        stage = Math.min(9, stage);
                        poseStack.m_85836_();
                        poseStack.m_85837_(pos.m_123341_() - cam.f_82479_,
                                pos.m_123342_() - cam.f_82480_,
                                pos.m_123343_() - cam.f_82481_);
                        PoseStack.Pose pose = poseStack.m_85850_();
                        // The crack texture goes through the crumbling buffer with the current
                        // pose and is drawn at the block's own position, not on the lifted copy.
                        blocks.m_110918_(cell.state, pos, level, poseStack,
                                new SheetedDecalTextureGenerator(
                                        crumbling.m_6299_((RenderType) ModelBakery.f_119229_.get(stage)),
                                        pose.m_252922_(), pose.m_252943_(), 1.0f));
                        poseStack.m_85849_();
                        anyCrack = true;
                    }
                }
            }
        }
        // The main buffer is finished on every pass that reaches here; the crumbling buffer is
        // finished only when a crack was queued this frame.
        buffers.m_109911_();
        if (anyCrack) {
            crumbling.m_109911_();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Works once per client tick, in the END phase, and only while waves exist.
        if (event.phase != TickEvent.Phase.END || WAVES.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            // Without a level, every wave is dropped instead of kept for a later level.
            WAVES.clear();
            return;
        }
        long now = level.m_46467_();
        // A wave whose start lies after the current time, as when the time goes backwards, is
        // dropped too. Since endTick follows the last cell's CELL_END, every cell has landed
        // before its wave goes.
        WAVES.removeIf(wave -> now > wave.endTick() || now < wave.start);

        for (Wave wave : WAVES) {
            for (Cell cell : wave.cells) {
                // Whole ticks are used here, so a cell with a fractional start fires its lift on
                // the first tick at or after that start.
                float local = now - wave.start - cell.startTick;
                double x = cell.pos.m_123341_() + 0.5;
                double y = cell.pos.m_123342_() + 1.0;
                double z = cell.pos.m_123343_() + 0.5;

                // The flag makes the burst fire once per cell, even though this loop visits every
                // cell on every tick.
                if (!cell.lifted && local >= 0.0f) {
                    cell.lifted = true;
                    BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, cell.state);
                    // Eight dust particles of the cell's block start within half a block of its
                    // centre and rise at 0.25.
                    for (int k = 0; k < 8; k++) {
                        level.m_7106_(dust,
                                x + (level.f_46441_.m_188500_() - 0.5),
                                y + 0.05,
                                z + (level.f_46441_.m_188500_() - 0.5),
                                0.0, 0.25, 0.0);
                    }
                    level.m_7106_(ParticleTypes.f_123759_, x, y + 0.1, z, 0.0, 0.03, 0.0);
                }

                if (!cell.landed && local >= LANDED) {
                    cell.landed = true;
                    BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, cell.state);
                    // On landing, six dust particles start on a 0.6-block ring and move outward at
                    // 0.08 and up at 0.12.
                    for (int k = 0; k < 6; k++) {
                        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
                        level.m_7106_(dust,
                                x + Math.cos(a) * 0.6, y + 0.05, z + Math.sin(a) * 0.6,
                                Math.cos(a) * 0.08, 0.12, Math.sin(a) * 0.08);
                    }
                    level.m_7106_(ParticleTypes.f_123759_, x, y + 0.1, z, 0.0, 0.02, 0.0);
                    // Only the centre lane plays the block's sound, at volume 0.7 and 0.75 of its
                    // pitch, so a distance step sounds at most once instead of three times.
                    if (cell.lane == 0) {
                        SoundType sound = cell.state.m_60827_();
                        level.m_7785_(x, y, z, sound.m_56777_(), SoundSource.PLAYERS,
                                0.7f, sound.m_56774_() * 0.75f, false);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps one session's waves out of the next.
        WAVES.clear();
    }

    private ShockwaveGroundClientEffect() {
    }
}
