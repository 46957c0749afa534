/*
 * Keeps an unsaved entity that stands in the world as a caster's shadow. The server spawns it
 * through spawn or spawnPassing, syncs owner and pose to clients, and removes it when its lifetime
 * ends or the owner leaves; clients only smooth its movement and emit particles. Registered
 * shadows report spawn and removal to AssassinShadowManager, which also sets their lifetime, while
 * passing shadows bypass it. Poses arrive through playPose, and strike poses fall back to guard on
 * a server tick timer. Clients record when each synced pose arrived so rendering can time its
 * animation.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.handler.AssassinShadowManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative entity for a Shadow Dance shadow.
 *
 * Identity: the owner's UUID in synced data. Tracking of registered shadows
 * lives in AssassinShadowManager — this class only holds data and vanilla
 * entity plumbing.
 */
public class ShadowDanceShadowEntity extends Entity
{
    /** Safety cap — a caster quitting can never leak shadows past this. */
    public static final int MAX_LIFETIME_TICKS = 1800;

    // Pose IDs synced to clients: 0 is the idle guard, 2..7 are strike poses.
    public static final byte POSE_GUARD = 0;
    /**
     * Dash sits below POSE_SLASH_R, so playPose treats it like guard and never schedules a revert
     * for it.
     */
    public static final byte POSE_DASH = 1;
    public static final byte POSE_SLASH_R = 2;
    public static final byte POSE_SLASH_L = 3;
    public static final byte POSE_OVERHEAD = 4;
    public static final byte POSE_SPIN = 5;
    public static final byte POSE_BACKSTAB = 6;
    public static final byte POSE_RISING = 7;
    /**
     * Covers the contiguous range POSE_SLASH_R through POSE_RISING; strikePose relies on this
     * count matching that range.
     */
    public static final int STRIKE_POSE_COUNT = 6;
    /**
     * Server ticks a strike pose holds before the tick logic restores guard.
     */
    public static final int STRIKE_POSE_TICKS = 7;

    /**
     * Synced so both sides see owner and pose; defaults come from the data definition override
     * below.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(ShadowDanceShadowEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Byte> DATA_POSE =
            SynchedEntityData.m_135353_(ShadowDanceShadowEntity.class, EntityDataSerializers.f_135027_);

    /**
     * Age limit in ticks, compared against the entity's tick count. It starts at the cap, so an
     * entity not built through create still dissolves.
     */
    private int lifetimeTicks = MAX_LIFETIME_TICKS;
    /**
     * Set only by spawn; it decides whether removal notifies the manager.
     */
    private boolean registered;
    private boolean echoBorn;
    /**
     * -1 means no revert is pending.
     */
    private int poseResetTick = -1;

    // Client-side: when the current pose started, so the renderer can time its
    // one-shot attack animations against the synced DATA_POSE.
    private int clientPoseStartTick;

    // Client-side position lerp targets.
    private double lerpX, lerpY, lerpZ;
    private double lerpYaw;
    private int lerpSteps;

    public ShadowDanceShadowEntity(EntityType<? extends ShadowDanceShadowEntity> type, Level level)
    {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    // --- Construction --------------------------------------------------

    /** Creates, registers, and adds a shadow to the level. Server only. */
    public static ShadowDanceShadowEntity spawn(ServerLevel level, ServerPlayer owner,
                                                Vec3 at, float yaw, int lifetimeTicks)
    {
        // The manager may adjust the requested lifetime before create clamps it.
        ShadowDanceShadowEntity shadow = create(level, owner, at, yaw,
                AssassinShadowManager.lifetimeFor(owner, lifetimeTicks));
        shadow.registered = true;
        level.m_7967_(shadow);
        // The manager is told only after the shadow has been added to the level.
        AssassinShadowManager.onShadowSpawned(owner, shadow);
        return shadow;
    }

    /**
     * A passing shadow: spawns already posed and is never registered with the
     * manager; it dissolves when its lifetime runs out.
     */
    public static ShadowDanceShadowEntity spawnPassing(ServerLevel level, ServerPlayer owner,
                                                       Vec3 at, float yaw, int lifetimeTicks, byte pose)
    {
        ShadowDanceShadowEntity shadow = create(level, owner, at, yaw, lifetimeTicks);
        // The pose is set before adding, but no revert is scheduled, so a passing shadow keeps it
        // for its whole life, even a strike pose.
        shadow.f_19804_.m_135381_(DATA_POSE, pose);
        level.m_7967_(shadow);
        return shadow;
    }

    private static ShadowDanceShadowEntity create(ServerLevel level, ServerPlayer owner,
                                                  Vec3 at, float yaw, int lifetimeTicks)
    {
        ShadowDanceShadowEntity shadow = new ShadowDanceShadowEntity(ModEntities.SHADOW_DANCE_SHADOW.get(), level);
        shadow.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        // Clamped to 1..MAX_LIFETIME_TICKS: 0 becomes 1 and 5000 becomes 1800.
        shadow.lifetimeTicks = Math.max(1, Math.min(MAX_LIFETIME_TICKS, lifetimeTicks));
        shadow.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0f);
        return shadow;
    }

    // --- Accessors -----------------------------------------------------

    public UUID getOwnerId()
    {
        // Returns null when no owner was ever set, which create always avoids.
        return f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    public byte getShadowPose()
    {
        return f_19804_.m_135370_(DATA_POSE);
    }

    public int getClientPoseStart()
    {
        return clientPoseStartTick;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    public boolean isEchoBorn()
    {
        return echoBorn;
    }

    public void markEchoBorn()
    {
        this.echoBorn = true;
    }

    // --- Commands from the manager -------------------------------------

    /**
     * Plays a pose; strike poses revert to guard after STRIKE_POSE_TICKS.
     */
    public void playPose(byte pose)
    {
        f_19804_.m_135381_(DATA_POSE, pose);
        // Strike poses (2 and up) schedule a revert STRIKE_POSE_TICKS after the current tick. Any
        // other pose cancels a pending revert.
        this.poseResetTick = pose >= POSE_SLASH_R ? f_19797_ + STRIKE_POSE_TICKS : -1;
    }

    /** Maps a caller's rotating attack index to a strike pose. */
    public static byte strikePose(int index)
    {
        // floorMod keeps negative indices in range: index 8 gives pose 4, and index -1 gives pose
        // 7.
        return (byte) (POSE_SLASH_R + Math.floorMod(index, STRIKE_POSE_COUNT));
    }

    /** Teleports the shadow and turns its head to the new yaw. */
    public void moveShadowTo(Vec3 pos, float yaw)
    {
        m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0f);
        m_5616_(yaw);
        f_19812_ = true;
    }

    /** Turns the shadow's body to face a point. */
    public void faceTowards(Vec3 point)
    {
        double dx = point.f_82479_ - m_20185_();
        double dz = point.f_82481_ - m_20189_();
        // atan2 gives the direction in degrees from +X, and subtracting 90 shifts it into this yaw
        // convention. A point straight along +Z yields 90 - 90 = 0.
        float yaw = (float) (Math.atan2(dz, dx) * (180D / Math.PI)) - 90F;
        m_146922_(yaw);
        m_5616_(yaw);
        f_19812_ = true;
    }

    /** Dissolves with a small poof and removes itself. */
    public void dissolve()
    {
        // Particles are spawned only through the server level. Removal happens on either side.
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 0.9, m_20189_(),
                    14, 0.3, 0.5, 0.3, 0.02);
        }
        m_146870_();
    }

    // --- Entity behavior -----------------------------------------------

    @Override
    public void m_8119_()
    {
        super.m_8119_();

        Level level = m_9236_();
        // Client branch: purely visual, and it returns before any server lifetime logic.
        if (level.m_5776_()) {
            // Lerp toward the last server snapshot.
            if (lerpSteps > 0) {
                // Weight 1/steps covers the remaining distance evenly: with 2 steps the first tick
                // moves halfway and the second lands exactly on the target.
                double weight = 1.0 / lerpSteps;
                m_6034_(
                        m_20185_() + (lerpX - m_20185_()) * weight,
                        m_20186_() + (lerpY - m_20186_()) * weight,
                        m_20189_() + (lerpZ - m_20189_()) * weight
                );
                // atan2 of sine and cosine wraps the yaw difference into -180..180. Turning from
                // -170 toward 170 therefore moves -20 degrees instead of +340.
                float yawDelta = (float) Math.toDegrees(Math.atan2(
                        Math.sin(Math.toRadians(lerpYaw - m_146908_())),
                        Math.cos(Math.toRadians(lerpYaw - m_146908_()))));
                m_146922_(m_146908_() + yawDelta * (float) weight);
                lerpSteps--;
            }

            // Spectral wisps on two of every three ticks.
            RandomSource random = level.f_46441_;
            // Returns on every third tick, so wisps appear on the other two.
            if (f_19797_ % 3 == 0) return;
            double angle = random.m_188500_() * Math.PI * 2.0;
            double radius = 0.2 + random.m_188500_() * 0.3;
            level.m_7106_(ParticleTypes.f_123755_,
                    m_20185_() + Math.cos(angle) * radius,
                    m_20186_() + random.m_188500_() * 1.7,
                    m_20189_() + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.01, 0.035, Math.sin(angle) * 0.01);
            // A second particle type appears on roughly one in three of those ticks, closer in and
            // lower.
            if (random.m_188503_(3) == 0) {
                level.m_7106_(ParticleTypes.f_123765_,
                        m_20185_() + Math.cos(angle) * radius * 0.6,
                        m_20186_() + random.m_188500_() * 1.2,
                        m_20189_() + Math.sin(angle) * radius * 0.6, 0.0, 0.02, 0.0);
            }
            return;
        }

        UUID owner = getOwnerId();
        // Passing the lifetime or lacking an owner both dissolve the shadow with particles.
        if (f_19797_ > lifetimeTicks || owner == null) {
            dissolve();
            return;
        }
        // Drop the shadow once its owner is no longer on the server.
        if (f_19797_ % 20 == 0 && level.m_7654_() != null
                && level.m_7654_().m_6846_().m_11259_(owner) == null) {
            // This path removes the shadow without the dissolve particles, and the owner check
            // runs only once every 20 ticks.
            m_146870_();
            return;
        }
        // The strike-pose revert runs on the server, and the synced pose change then reaches
        // clients.
        if (poseResetTick >= 0 && f_19797_ >= poseResetTick) {
            playPose(POSE_GUARD);
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport)
    {
        // Sets the client lerp target, ignoring the requested step count and the teleport flag.
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYaw = yRot;
        // Fixed short lerp regardless of the requested step count.
        this.lerpSteps = 2;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key)
    {
        super.m_7350_(key);
        if (DATA_POSE.equals(key)) {
            // Records the client tick at which a new pose value arrived.
            this.clientPoseStartTick = f_19797_;
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason)
    {
        super.m_142687_(reason);
        // Only registered shadows, and only on the server, report removal, matching the
        // registration in spawn. Passing shadows and client copies never reach the manager.
        if (registered && !m_9236_().m_5776_()) {
            AssassinShadowManager.onShadowRemoved(this);
        }
    }

    @Override
    protected void m_8097_()
    {
        // Defaults are no owner and the guard pose.
        f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        f_19804_.m_135372_(DATA_POSE, POSE_GUARD);
    }

    @Override
    public boolean m_6087_()
    {
        return false;
    }

    @Override
    public boolean m_6097_()
    {
        return false;
    }

    @Override
    public boolean m_142391_()
    {
        return false;
    }

    /**
     * Nothing is read or written here, so none of this entity's fields are stored in its saved
     * data.
     */
    @Override
    protected void m_7378_(CompoundTag tag)
    {
        // Nothing to persist.
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        return new ClientboundAddEntityPacket(this);
    }
}
