/*
 * Spawns and drives a short-lived, purely visual rift that opens on a wall plane. open() stores
 * the yaw, hold length, final flag and a random seed in synced data, so the particle code and the
 * renderer read the same values. openness() maps an age onto a 0..1 aperture size, and both
 * particles and rendering scale by it. Each update, the branch where m_5776_ is false only counts
 * the lifetime down and removes the entity; the other branch spawns particles.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ManaRiftEntity extends Entity {

    /**
     * Phase lengths in ticks. With the default hold of 3, the lifetime is 2 + 3 + 4 = 9.
     */
    public static final int OPEN_TICKS = 2;
    public static final int CLOSE_TICKS = 4;
    public static final float HEIGHT = 2.5F;
    public static final float WIDTH = 1.25F;

    /* Yaw in degrees, taken from the horizontal facing direction the rift is opened with. */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.m_135353_(ManaRiftEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_HOLD =
            SynchedEntityData.m_135353_(ManaRiftEntity.class, EntityDataSerializers.f_135028_);
    /* true = the last rift of a sequence: adds the base burst and the ground seal. */
    private static final EntityDataAccessor<Boolean> DATA_FINAL =
            SynchedEntityData.m_135353_(ManaRiftEntity.class, EntityDataSerializers.f_135035_);
    /* Per-rift seed so the outline noise and spark-threads differ between rifts. */
    private static final EntityDataAccessor<Integer> DATA_SEED =
            SynchedEntityData.m_135353_(ManaRiftEntity.class, EntityDataSerializers.f_135028_);

    private static final DustParticleOptions CYAN = new DustParticleOptions(
            new org.joml.Vector3f(0.43F, 0.86F, 1.0F), 0.7F);
    private static final DustParticleOptions PALE = new DustParticleOptions(
            new org.joml.Vector3f(0.80F, 0.97F, 1.0F), 0.5F);

    public ManaRiftEntity(EntityType<? extends ManaRiftEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /* Opens a rift at center, facing facingDir, sustained for holdTicks, marked final when last. */
    public static void open(ServerLevel level, Vec3 center, Vec3 facingDir, int holdTicks, boolean last) {
        ManaRiftEntity rift = new ManaRiftEntity(ModEntities.MANA_RIFT.get(), level);
        Vec3 flat = new Vec3(facingDir.f_82479_, 0.0D, facingDir.f_82481_);
        // The yaw is m_14136_(z, x) in degrees, so facing (0, 0, 1) gives 90. A vertical or zero
        // facing has no horizontal part and falls back to 0.
        float yaw = flat.m_82556_() < 1.0E-6D ? 0.0F
                : (float) (Mth.m_14136_(flat.f_82481_, flat.f_82479_) * (180.0F / (float) Math.PI));
        rift.f_19804_.m_135381_(DATA_YAW, yaw);
        // A zero or negative hold becomes 1, so the lifetime is never shorter than 7 ticks.
        rift.f_19804_.m_135381_(DATA_HOLD, Math.max(1, holdTicks));
        rift.f_19804_.m_135381_(DATA_FINAL, last);
        // The seed is a value from m_188503_(1000). The renderer feeds it to shape() and hash(),
        // so each rift's outline and threads differ.
        rift.f_19804_.m_135381_(DATA_SEED, level.m_213780_().m_188503_(1000));
        rift.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        level.m_7967_(rift);
    }

    public float getFacingYaw() { return this.f_19804_.m_135370_(DATA_YAW); }
    public int getHold() { return this.f_19804_.m_135370_(DATA_HOLD); }
    public boolean isFinal() { return this.f_19804_.m_135370_(DATA_FINAL); }
    public int getSeed() { return this.f_19804_.m_135370_(DATA_SEED); }
    public int getLifetime() { return OPEN_TICKS + getHold() + CLOSE_TICKS; }

    /* 0..1 aperture openness (renderer + particles): eased snap open, eased dissolve closed. */
    public float openness(float age) {
        // k is the opening phase: age / OPEN_TICKS clamped to 0..1 and eased out. Age 1 gives 0.5,
        // which becomes 1 - 0.5³ = 0.875.
        float k = Mth.m_14036_(age / OPEN_TICKS, 0.0F, 1.0F);
        k = 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k); // ease-out snap
        // u is progress through the close phase, which starts after OPEN_TICKS + hold ticks. With
        // hold 3, age 7 gives u = 0.5, smoothstep 0.5 and openness 0.5; age 9 gives 0.
        float u = Mth.m_14036_((age - OPEN_TICKS - getHold()) / (float) CLOSE_TICKS, 0.0F, 1.0F);
        return k * (1.0F - u * u * (3.0F - 2.0F * u)); // smoothstep dissolve
    }

    /* Horizontal width axis on the wall plane. */
    public Vec3 widthAxis() {
        // The axis is perpendicular to the facing direction (cos yaw, sin yaw) in the horizontal
        // plane. Yaw 90 gives (-1, 0, 0).
        double yaw = getFacingYaw() * 0.017453292F;
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!this.m_9236_().m_5776_()) {
            // Removal happens once the age passes lifetime + 1, which is age 11 for a hold of 3.
            if (this.f_19797_ > getLifetime() + 1) this.m_146870_();
            return;
        }
        clientParticles();
    }

    private void clientParticles() {
        RandomSource random = this.m_9236_().m_213780_();
        // Openness is taken at the whole-tick age. Nothing is spawned while it is at or below
        // 0.05, at the very start and end of the rift's life.
        float k = openness(this.f_19797_);
        if (k <= 0.05F) return;
        Vec3 c = this.m_20182_();
        Vec3 side = widthAxis();

        /* Mana around the aperture, drawn inward toward the void. */
        for (int i = 0; i < 3; i++) {
            double a = random.m_188500_() * Math.PI * 2.0D;
            // Points lie on an ellipse 1.4 × WIDTH across and 0.8 × HEIGHT tall, scaled by
            // openness, in the plane of the width axis and up. The velocity is -0.12 times the
            // offset, so outer particles move faster.
            Vec3 out = side.m_82490_(Math.cos(a) * WIDTH * 1.4D * k)
                    .m_82520_(0.0D, Math.sin(a) * HEIGHT * 0.8D * k, 0.0D);
            Vec3 p = c.m_82549_(out);
            Vec3 v = out.m_82490_(-0.12D); // ride the pull to the center
            this.m_9236_().m_7106_(random.m_188499_() ? PALE : CYAN,
                    p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
        }

        /* Luminous motes inside the aperture on the wall plane. */
        if (random.m_188501_() < 0.6F) {
            // On about 60% of ticks, one still mote appears on an ellipse at half the aperture's
            // extents.
            double a = random.m_188500_() * Math.PI * 2.0D;
            Vec3 p = c.m_82549_(side.m_82490_(Math.cos(a) * WIDTH * 0.5D * k))
                    .m_82520_(0.0D, Math.sin(a) * HEIGHT * 0.5D * k, 0.0D);
            this.m_9236_().m_7106_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0D, 0.0D, 0.0D);
        }

        /* The final rift throws an outward ring burst around its base once, at tick 3. */
        if (isFinal() && this.f_19797_ == 3) {
            // 24 particles at 15° steps on a 1.2-block circle, 1.1 below the center, which is the
            // height of the renderer's ground seal. Tick 3 comes after the two opening ticks, so
            // the rift is already fully open.
            for (int i = 0; i < 24; i++) {
                double a = i / 24.0D * Math.PI * 2.0D;
                this.m_9236_().m_7106_(CYAN,
                        c.f_82479_ + Math.cos(a) * 1.2D, c.f_82480_ - 1.1D, c.f_82481_ + Math.sin(a) * 1.2D,
                        Math.cos(a) * 0.08D, 0.05D, Math.sin(a) * 0.08D);
            }
        }
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_YAW, 0.0F);
        this.f_19804_.m_135372_(DATA_HOLD, 3);
        this.f_19804_.m_135372_(DATA_FINAL, false);
        this.f_19804_.m_135372_(DATA_SEED, 0);
    }

    /* Large structure that should stay visible from far away. */
    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared with 96 squared, so it is a squared distance. The renderer
        // culls at the same 96 blocks.
        return distance < 96.0D * 96.0D;
    }

    /* Visual-only presence: nothing to pick or hit, and nothing to persist. */
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
