package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.handler.ChanneledSpellManager;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.TorrentSpellDefinition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side visual for the Water Torrent channeled spell: a water jet drawn from the caster's
 * hand to the aim point as three layered, twisted ribbon strands along a curved, wiggling spine.
 *
 * • Lifecycle: grows out of the hand over EXTEND_TICKS, holds, and on the end signal recedes from
 *   the hand toward the free end before it is removed. Jets that outlive their duration by
 *   SAFETY_MARGIN_TICKS are dropped.
 *
 * • Sound: a loop follows the caster while the jet is active and stops when the jet retracts or
 *   is removed.
 *
 * • Impact particles at the aim point only if it hits something.
 *
 * • Endpoints are recomputed every frame and drawn camera-relative.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public final class WaterTorrentJetRenderer {

    private static final ResourceLocation JET_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                    "textures/entity/water_torrent_jet.png");

    private static final int MAX_JETS = 64;
    /** Spine subdivisions for the curved path — smoothness of the arc. */
    private static final int SEGMENTS = 24;

    /** Ticks for the growth and for the retraction. */
    private static final double EXTEND_TICKS = 3.0;
    /** Jets that outlive their channel duration by this much are culled, so none get stuck. */
    private static final int SAFETY_MARGIN_TICKS = 40;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** One active jet, keyed by caster UUID. */
    private static final class Jet {
        final UUID casterId;
        final double range;
        final long startGameTime;
        final int maxTicks;
        final float red, green, blue;
        final LoopSound sound;
        /** Set on the end signal; Long.MAX_VALUE = still channeling. */
        long endGameTime = Long.MAX_VALUE;
        /** Game tick the aim was last resolved in. */
        long aimGameTime = Long.MIN_VALUE;
        Entity aimEntity;
        Vec3 aimPoint;
        boolean aimHitsSomething;

        Jet(UUID casterId, double range, long startGameTime, int maxTicks, int rgb, LoopSound sound) {
            this.casterId = casterId;
            this.range = range;
            this.startGameTime = startGameTime;
            this.maxTicks = maxTicks;
            this.red = ((rgb >> 16) & 0xFF) / 255f;
            this.green = ((rgb >> 8) & 0xFF) / 255f;
            this.blue = (rgb & 0xFF) / 255f;
            this.sound = sound;
        }
    }

    private static final Map<UUID, Jet> JETS = new HashMap<>();

    private WaterTorrentJetRenderer() {}

    /**
     * Channel state update: {@code started=true} starts the jet and the loop sound,
     * false marks the end, which starts the retraction and stops the sound.
     */
    public static void onChannelState(UUID casterId, String spellId, int durationTicks, boolean started) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        if (!started) {
            Jet jet = JETS.get(casterId);
            if (jet != null && jet.endGameTime == Long.MAX_VALUE) {
                jet.endGameTime = level.m_46467_();
                jet.sound.finish(); // sound stops the moment the jet retracts
            }
            return;
        }

        ISpellDefinition def = SpellRegistry.get(spellId);
        if (!(def instanceof TorrentSpellDefinition)) return;
        Player caster = level.m_46003_(casterId);
        if (caster == null) return;

        Jet prev = JETS.remove(casterId);
        if (prev != null) prev.sound.finish();
        if (JETS.size() >= MAX_JETS) clearAll();

        LoopSound sound = new LoopSound(caster);
        mc.m_91106_().m_120367_(sound);
        JETS.put(casterId, new Jet(casterId, def.getProjectileRange(1),
                level.m_46467_(), Math.max(0, durationTicks),
                def.getElement().getColor() & 0xFFFFFF, sound));
    }

    /** Drops every jet and stops their loop sounds. */
    public static void clearAll() {
        for (Jet jet : JETS.values()) jet.sound.finish();
        JETS.clear();
    }

    // =====================================================================================
    // RENDER
    // =====================================================================================

    /** Sampled points of the spine (rebuilt per jet per frame). */
    private static final double[] PX = new double[SEGMENTS + 1];
    private static final double[] PY = new double[SEGMENTS + 1];
    private static final double[] PZ = new double[SEGMENTS + 1];

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (JETS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) { clearAll(); return; }

        float partialTick = event.getPartialTick();
        long gameTime = level.m_46467_();
        double time = (double) gameTime + partialTick;

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers =
                mc.m_91269_().m_110104_();

        // One render type and texture for every layer of every jet
        RenderType type = RenderType.m_234338_(JET_TEXTURE);
        // One buffer, so everything is batched into one draw
        VertexConsumer vc = buffers.m_6299_(type);
        Matrix4f mat = ps.m_85850_().m_252922_();
        Matrix3f nor = ps.m_85850_().m_252943_();

        Iterator<Jet> it = JETS.values().iterator();
        while (it.hasNext()) {
            Jet jet = it.next();
            Player caster = level.m_46003_(jet.casterId);
            double sinceStart = time - jet.startGameTime;
            double sinceEnd = time - jet.endGameTime;

            boolean gone = caster == null || caster.m_213877_() || sinceStart < -1
                    || sinceEnd > EXTEND_TICKS || sinceStart > jet.maxTicks + SAFETY_MARGIN_TICKS;
            if (gone) {
                // Removal here can happen without an end signal, so the loop is stopped here too
                jet.sound.finish();
                it.remove();
                continue;
            }

            // Start point recomputed each frame so the jet stays attached to the hand
            Vec3 a = handPosition(caster, partialTick);

            // Aim is resolved once per game tick and cached
            if (jet.aimGameTime != gameTime) {
                jet.aimGameTime = gameTime;
                updateAim(level, caster, jet, partialTick);
                // Particles only while the jet is firing (never after retraction starts)
                if (sinceEnd < 0) spawnParticles(level, jet, a);
            }
            // A live aim entity is tracked per frame, otherwise the cached point is used
            Vec3 b = (jet.aimEntity != null && jet.aimEntity.m_6084_())
                    ? jet.aimEntity.m_20318_(partialTick).m_82520_(0, jet.aimEntity.m_20206_() * 0.5, 0)
                    : jet.aimPoint;
            if (b == null) continue;

            // [u0,u1] = visible part of the spine, 0 = caster hand, 1 = free end.
            // The jet grows out of the hand, and after the end recedes from the hand.
            double grow = Math.min(1.0, Math.max(0.05, sinceStart / EXTEND_TICKS));
            double recede = sinceEnd > 0 ? Math.min(1.0, sinceEnd / EXTEND_TICKS) : 0.0;
            double u0 = recede;
            double u1 = grow;
            if (u1 <= u0) continue;

            buildPoints(a, b, time, u0, u1);
            double seconds = time / 20.0;
            float structScroll = (float) (-time * 0.25); // texture scroll along the jet

            float len = (float) a.m_82554_(b);
            // Three layers: wide faint outer shell, element-tinted body, bright thin core
            drawLayer(vc, mat, nor, camera, 0.155, 0.075, seconds * 9.0, 0.40,
                    0.62f + jet.red * 0.38f, 0.85f + jet.green * 0.15f, 1.00f, 0.22f,
                    structScroll * 0.6f, len * 0.40f);
            drawLayer(vc, mat, nor, camera, 0.105, 0.050, seconds * 30.0, 1.10,
                    jet.red, jet.green, jet.blue, 0.62f,
                    structScroll, len * 0.60f);
            drawLayer(vc, mat, nor, camera, 0.050, 0.0125, seconds *30.0, 1.10,
                    0.90f, 0.97f, 1.00f, 0.95f,
                    structScroll * 1.7f, len * 1.00f);
        }
        // Flush the batch
        buffers.m_109912_(type);
    }

    /**
     * Rebuilds the bezier spine between the hand (a) and the free end (b) for the visible
     * u-window [u0,u1], along with a small wave displacement.
     */
    private static void buildPoints(Vec3 a, Vec3 b, double time, double u0, double u1) {
        double seconds = time / 20.0;
        // Control point: midpoint raised proportionally to the length, so the arc rises a bit even if
        // the shot is straight.
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double cx = (a.f_82479_ + b.f_82479_) * 0.5, cy = (a.f_82480_ + b.f_82480_) * 0.5 + len * 0.08,
                cz = (a.f_82481_ + b.f_82481_) * 0.5;
        // Horizontal wave direction (perpendicular to the shot)
        double ox = -dz, oz = dx;
        double horiz = Math.sqrt(ox * ox + oz * oz);
        if (horiz < 1e-4) { ox = 1; oz = 0; } else { ox /= horiz; oz /= horiz; }

        for (int s = 0; s <= SEGMENTS; s++) {
            double u = u0 + (u1 - u0) * s / (double) SEGMENTS;
            // Quadratic bezier
            double m = 1.0 - u;
            double px = m * m * a.f_82479_ + 2 * m * u * cx + u * u * b.f_82479_;
            double py = m * m * a.f_82480_ + 2 * m * u * cy + u * u * b.f_82480_;
            double pz = m * m * a.f_82481_ + 2 * m * u * cz + u * u * b.f_82481_;
            // Wiggle: a horizontal and a vertical sine scrolling along the jet; zero at both ends
            // so the hand attachment stays still.
            double att = Math.sin(Math.PI * u);
            double index = u * 30.0;
            double side = Math.sin(seconds * 18.0 - index * 0.7) * 0.045 * att;
            double lift = Math.cos(seconds * 14.0 - index * 0.5) * 0.032 * att;
            double vx = px + ox * side, vy = py + lift, vz = pz + oz * side;
            PX[s] = vx;
            PY[s] = vy;
            PZ[s] = vz;
        }
    }

    /**
     * One width layer of the tube: two ribbon strands along the spine, each offset along a
     * different axis perpendicular to the heading, so they cross into one tube-like shape.
     */
    private static void drawLayer(VertexConsumer vc, Matrix4f mat, Matrix3f nor,
                                  Vec3 camera, double halfWidth, double pulseAmp, double pulsePhase, double pulseStep,
                                  float r, float g, float b, float al, float vStart, float vSpan) {
        for (int band = 0; band < 2; band++) { // 0: basis1 strand, 1: basis2 strand
            double prevAx = 0, prevAy = 0, prevAz = 0, prevBx = 0, prevBy = 0, prevBz = 0;
            for (int s = 0; s <= SEGMENTS; s++) {
                // Heading: central difference along the path (edges one-sided)
                int i0 = Math.max(0, s - 1), i1 = Math.min(SEGMENTS, s + 1);
                double tx = PX[i1] - PX[i0], ty = PY[i1] - PY[i0], tz = PZ[i1] - PZ[i0];
                double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
                if (tl < 1e-6) { tx = 0; ty = 0; tz = 1; } else { tx /= tl; ty /= tl; tz /= tl; }
                // basis1 = dir × reference up (reference X when near vertical), basis2 = dir × basis1
                double bx, by, bz;
                double rux, ruy, ruz;
                if (Math.abs(ty) > 0.95) { rux = 1; ruy = 0; ruz = 0; } else { rux = 0; ruy = 1; ruz = 0; }
                bx = ty * ruz - tz * ruy; by = tz * rux - tx * ruz; bz = tx * ruy - ty * rux;
                double bl = Math.sqrt(bx * bx + by * by + bz * bz);
                bx /= bl; by /= bl; bz /= bl;
                double sideX = bx, sideY = by, sideZ = bz; // band 0: basis1
                if (band == 1) { // band 1: basis2 = dir × basis1
                    sideX = ty * bz - tz * by; sideY = tz * bx - tx * bz; sideZ = tx * by - ty * bx;
                }

                double width = halfWidth + pulseAmp * Math.sin(pulsePhase - s * pulseStep);
                double vx = PX[s] - camera.f_82479_, vy = PY[s] - camera.f_82480_, vz = PZ[s] - camera.f_82481_;
                double ax = vx - sideX * width, ay = vy - sideY * width, az = vz - sideZ * width;
                double cxv = vx + sideX * width, cyv = vy + sideY * width, czv = vz + sideZ * width;

                if (s > 0) {
                    float v0 = vStart   + vSpan * (s - 1) / (float) SEGMENTS;
                    float v1 = vStart + vSpan * s       / (float) SEGMENTS;
                    vertex(vc, mat, nor, prevAx, prevAy, prevAz, r, g, b, al, 0f, v0);
                    vertex(vc, mat, nor, prevBx, prevBy, prevBz, r, g, b, al, 1f, v0);
                    vertex(vc, mat, nor, cxv, cyv, czv, r, g, b, al, 1f, v1);
                    vertex(vc, mat, nor, ax, ay, az, r, g, b, al, 0f, v1);
                }
                prevAx = ax; prevAy = ay; prevAz = az;
                prevBx = cxv; prevBy = cyv; prevBz = czv;
            }
        }
    }

    // ---- Aim target resolution: cone lock → block clip → swept entity trace →
    //      endpoint at max range ----

    private static void updateAim(ClientLevel level, Player caster, Jet jet, float partialTick) {
        Vec3 a = caster.m_20299_(partialTick);
        Vec3 look = caster.m_20252_(partialTick);

        // Keep the previous target while it stays within the lock cone
        Entity locked = jet.aimEntity;
        double lockAngle = TorrentSpellDefinition.INSTANCE.getChannelLockAngleDegrees();
        if (locked != null && lockAngle > 0 && locked.m_6084_() && !locked.m_213877_()
                && ChanneledSpellManager.isWithinLock(level, caster, a, look, locked, jet.range, lockAngle)) {
            jet.aimPoint = locked.m_20191_().m_82399_();
            jet.aimHitsSomething = true;
            return;
        }

        Vec3 b = a.m_82549_(look.m_82490_(jet.range));
        BlockHitResult blockHit = level.m_45547_(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blocked = blockHit.m_6662_() != HitResult.Type.MISS;
        Vec3 best = blocked ? blockHit.m_82450_() : b;
        double bestDist = a.m_82557_(best);
        Entity bestEntity = null;

        AABB sweep = caster.m_20191_().m_82369_(best.m_82546_(a)).m_82400_(1.0);
        final UUID casterId = caster.m_20148_();
        for (Entity e : level.m_6249_(caster, sweep,
                en -> en instanceof LivingEntity le
                        && le.m_6084_() && !(en instanceof ArmorStand)
                        && !en.m_5833_() && en.m_6087_()
                        // The caster's own pets are never targeted
                        && !(en instanceof OwnableEntity pet
                        && casterId.equals(pet.m_21805_())))) {
            Optional<Vec3> hit = e.m_20191_().m_82400_(0.3).m_82371_(a, best);
            if (hit.isEmpty()) continue;
            double d = a.m_82557_(hit.get());
            if (d < bestDist) { bestDist = d; bestEntity = e; }
        }
        jet.aimEntity = bestEntity;
        jet.aimPoint = best;
        jet.aimHitsSomething = bestEntity != null || blocked;
    }

    // =====================================================================================
    // PARTICLES (droplets along the jet + impact splash)
    // =====================================================================================

    private static void spawnParticles(ClientLevel level, Jet jet, Vec3 a) {
        Vec3 b = jet.aimEntity != null
                ? jet.aimEntity.m_20182_().m_82520_(0, jet.aimEntity.m_20206_() * 0.5, 0)
                : jet.aimPoint;
        if (b == null) return;

        RandomSource rand = level.f_46441_;
        // A few droplets along the jet
        for (int i = 0; i < 2; i++) {
            double t = 0.15 + rand.m_188500_() * 0.80;
            level.m_7106_(ParticleTypes.f_123804_,
                    a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
                    a.f_82481_ + (b.f_82481_ - a.f_82481_) * t,
                    0, 0, 0);
        }
        // Impact splash only when the jet hits something
        if (!jet.aimHitsSomething) return;
        Vec3 back = a.m_82546_(b).m_82541_();
        for (int i = 0; i < 6; i++) {
            level.m_7106_(ParticleTypes.f_123769_,
                    b.f_82479_ + (rand.m_188500_() - 0.5) * 0.4, b.f_82480_ + (rand.m_188500_() - 0.5) * 0.4,
                    b.f_82481_ + (rand.m_188500_() - 0.5) * 0.4,
                    back.f_82479_ * 0.15 + (rand.m_188500_() - 0.5) * 0.2, 0.15 + rand.m_188500_() * 0.15,
                    back.f_82481_ * 0.15 + (rand.m_188500_() - 0.5) * 0.2);
        }
        if (rand.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123772_,
                    b.f_82479_, b.f_82480_, b.f_82481_, 0, 0.06, 0);
        }
    }

    // =====================================================================================
    // GEOMETRY HELPERS
    // =====================================================================================

    /** Approx main-hand position: eye + forward 0.5, right 0.3, down 0.3. */
    private static Vec3 handPosition(Entity caster, float partialTick) {
        Vec3 eye = caster.m_20299_(partialTick);
        Vec3 forward = caster.m_20252_(partialTick);
        Vec3 right = forward.m_82537_(UP);
        right = right.m_82556_() < 1e-4 ? Vec3.f_82478_ : right.m_82541_();
        return eye.m_82549_(forward.m_82490_(0.5)).m_82549_(right.m_82490_(0.3)).m_82492_(0, 0.3, 0);
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat, Matrix3f nor, double x, double y, double z,
                               float r, float g, float b, float a, float u, float v) {
        vc.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // full brightness
                .m_252939_(nor, 0f, 1f, 0f)
                .m_5752_();
    }

    // =====================================================================================
    // LOOP SOUND — follows the caster while the jet is active, stops once finished or
    // when the caster is removed
    // =====================================================================================

    private static final class LoopSound extends AbstractTickableSoundInstance {
        private final Player caster;
        private boolean finished = false;

        LoopSound(Player caster) {
            super(ModSounds.WATER_TORRENT_LOOP.get(),
                    SoundSource.PLAYERS,
                    SoundInstance.m_235150_());
            this.caster = caster;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.8f;
            this.f_119574_ = 1.0f;
            this.f_119575_ = caster.m_20185_();
            this.f_119576_ = caster.m_20186_();
            this.f_119577_ = caster.m_20189_();
        }

        /** Marks the sound to stop on its next tick. */
        void finish() { finished = true; }

        @Override
        public void m_7788_() {
            if (finished || caster.m_213877_()) {
                this.m_119609_();
                return;
            }
            // Emitter follows the caster at eye height
            this.f_119575_ = caster.m_20185_();
            this.f_119576_ = caster.m_20188_();
            this.f_119577_ = caster.m_20189_();
        }
    }
}
