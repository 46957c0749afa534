/*
 * Runs a spell skull that either waits in a ring behind its caster's shoulders or flies as a
 * homing shot or a curving bolt. On the server, a static map from caster UUID to a deque of
 * waiting skulls is the shared state: summon fills it, each launchNext call takes one skull out
 * and fires it, and the removal hook prunes it; whichever path empties the ring calls endEffect to
 * start the cooldown. The state, caster id, slot, lock and bolt flag are synced entity data, so
 * the client can recompute the same ring position with waitPoint and drawnCenter. In flight, each
 * tick steers the velocity, then runs the superclass tick, then checks the despawn rules. Every
 * impact sends an impact packet, spawns a soul explosion and despawns the skull.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.DeathSkullsSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MornespritSpellDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.PacketDistributor;

/**
 * A summoned skull, in either of two modes:
 *
 * <ul>
 *   <li><b>Orbiter</b> (Death Skulls, default) — waits behind the caster's shoulders in a ring,
 *       each skull drifting on its own slow rhythm. Skulls launch <b>one at a time, alternating
 *       hands</b>; launching the last one starts the spell's cooldown.</li>
 *   <li><b>Bolt</b> (Mornesprit) — spawned straight into flight with a specific lock and fixed
 *       damage coefficients, and <b>curves</b> its path (small turn-rate steer, so it banks rather
 *       than snapping) toward whatever it's locked on to. No orbit.</li>
 * </ul>
 *
 * <p>Both modes end in a soul explosion on impact, and despawn past their range or flight lifetime.
 * Client side, {@link DeathSkullRenderer} is ticked from here.</p>
 */
public class DeathSkullEntity extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /**
     * These are the only values ever written to DATA_STATE. Synced data starts at STATE_WAIT; fire
     * and fireBolt switch it to STATE_FLIGHT, and no shown code switches it back.
     */
    public static final byte STATE_WAIT = 0;
    public static final byte STATE_FLIGHT = 1;

    /** Ticks from a skull leaving its socket to materialising in flight. */
    public static final int SUMMON_TICKS = 12;

    // ==================== waiting ring geometry ====================
    //
    // The ring sits BEHIND the shoulders, relative to the caster's body yaw, spread sideways across
    // the slots and raised to most of the caster's height, with odd slots staggered higher.

    private static final double WAIT_BACK = 0.85;
    /**
     * Half-width of the sideways spread: slots are spaced evenly from -0.80 to +0.80 blocks.
     * WAIT_HEIGHT is a fraction of the caster's height, and WAIT_STAGGER is added only for odd
     * slots.
     */
    private static final double WAIT_SPREAD = 0.80;
    private static final double WAIT_HEIGHT = 0.85;
    private static final double WAIT_STAGGER = 0.40;
    /**
     * Amplitudes in blocks of the flight float in flightSway: the sideways sway and the
     * up-and-down bob.
     */
    private static final float FLOAT_SWAY = 0.12f;
    private static final float FLOAT_BOB = 0.15f;

    // ==================== bolt-mode tuning ====================

    /** Dark trail history length, in points. */
    public static final int TRAIL_POINTS = 8;

    /**
     * Defaults for all six keys are registered in m_8097_. Slot and slot count pass through a byte
     * cast, so they hold values from -128 to 127.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_CASTER_ID = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_SLOT = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_SLOT_COUNT = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Holds the locked target's network id; -1 means no lock.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_BOLT = SynchedEntityData.m_135353_(DeathSkullEntity.class, EntityDataSerializers.f_135035_);

    /** Fraction of the heading moved toward the target per flight tick — smooth curves, never snaps. */
    private static final double BOLT_TURN = 0.20;
    /** Soul explosion scale for a bolt's impact. */
    private static final float BOLT_EXPLOSION_SCALE = 0.6f;

    /** Server truth: each caster's waiting skulls. */
    private static final Map<UUID, ArrayDeque<DeathSkullEntity>> WAITING = new HashMap<>();

    /** Client-side list of waiting skulls marked through {@link #setClientCounted}. */
    private static final List<DeathSkullEntity> CLIENT_OWN_WAITING = new ArrayList<>();

    /** Spell level used for damage and range. */
    private int spellLevel = 1;

    // flight state (server side)
    private UUID casterId;
    /**
     * Launch origin for the range check. It is written only by setRange, and the check in m_8119_
     * runs only when originSet is true.
     */
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Squared range, compared against a squared distance so that no square root is needed each
     * tick.
     */
    private double rangeSq;
    private boolean originSet;
    /**
     * Tick count at which flight began. The flight lifetime is measured from this value, not from
     * spawn, except for bolts, which start at 0.
     */
    private int flightStartTick;

    /** Bolt-mode damage coefficients. */
    private double boltBase;
    /**
     * Read only when isBolt() is true. With LevelingBridge both are passed on; without it,
     * boltBase alone becomes the flat damage, with a minimum of 1.
     */
    private double boltRatio;

    /** Living caster of the bolt — its hits are dealt as this entity, and the bolt dies with it. */
    private LivingEntity boltCaster;

    /** Dark-trail ring: {@code [x, y, z] * TRAIL_POINTS}, newest at index 0. */
    private double[] trail;
    /**
     * Number of valid points in trail, capped at TRAIL_POINTS; only the first trailSize * 3
     * doubles are meaningful.
     */
    private int trailSize;

    /** Whether this skull is currently in the client-side waiting list. */
    private boolean clientCounted;

    /**
     * Type-only constructor. casterId stays null and spellLevel stays 1, so the server-side ring
     * bookkeeping in m_142687_ skips skulls built this way.
     */
    public DeathSkullEntity(EntityType<? extends DeathSkullEntity> type, Level level) {
        super(type, level);
    }

    /**
     * spellLevel and slotCount are clamped to at least 1. The UUID is kept for WAITING lookups,
     * and the network id is synced so clients can find the caster.
     */
    private DeathSkullEntity(Level level, ServerPlayer caster, int spellLevel, int slot, int slotCount) {
        super(ModEntities.DEATH_SKULL.get(), caster, level);
        this.spellLevel = Math.max(1, spellLevel);
        this.casterId = caster.m_20148_();
        this.f_19804_.m_135381_(DATA_CASTER_ID, caster.m_19879_());
        this.f_19804_.m_135381_(DATA_SLOT, (byte) slot);
        this.f_19804_.m_135381_(DATA_SLOT_COUNT, (byte) Math.max(1, slotCount));
    }

    // ==================== summoning ====================

    /**
     * Summons the caster's full ring of waiting skulls, replacing any previous one.
     */
    public static void summon(ServerPlayer caster, DeathSkullsSpellDefinition def, int spellLevel) {
        // The old ring leaves WAITING before its skulls are despawned, so the removal hook finds
        // no ring for this caster and does not count the replacement as the ring emptying.
        ArrayDeque<DeathSkullEntity> stale = WAITING.remove(caster.m_20148_());
        if (stale != null) {
            stale.forEach(Entity::m_146870_);
        }

        Level level = caster.m_9236_();
        // If the definition returns 0 or less, no skull spawns and an empty deque is stored;
        // hasOrbitingSkulls then reports false, and launchNext drops the entry.
        int slotCount = def.getSkullCount(spellLevel);
        ArrayDeque<DeathSkullEntity> ring = new ArrayDeque<>();
        for (int slot = 0; slot < slotCount; slot++) {
            DeathSkullEntity skull = new DeathSkullEntity(level, caster, spellLevel, slot, slotCount);
            // Age 0 and partialTicks 1.0 give the caster's current, uninterpolated pose. waitPoint
            // returns the skull's centre, so half the skull's height is subtracted to get its feet
            // position; for a height of 0.5 the skull is placed 0.25 lower.
            Vec3 pos = waitPoint(caster, slot, slotCount, 0, 1.0f);
            skull.m_6034_(pos.f_82479_, pos.f_82480_ - skull.m_20206_() / 2.0, pos.f_82481_);
            ring.addLast(skull);
            level.m_7967_(skull);
            // Spawn particles are only sent through a ServerLevel; other level types still get the
            // skulls, without particles.
            if (level instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.15, 0.2, 0.15, 0.02);
                sl.m_8767_(ParticleTypes.f_235898_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            }
        }
        // The ring is stored only after every skull has been added to the level.
        WAITING.put(caster.m_20148_(), ring);

        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    /** Server-side truth: the caster has at least one live waiting skull. */
    public static boolean hasOrbitingSkulls(UUID casterId) {
        ArrayDeque<DeathSkullEntity> ring = WAITING.get(casterId);
        if (ring == null) {
            return false;
        }
        // Removed skulls are pruned lazily on each query. The map entry stays in place even when
        // it becomes empty.
        ring.removeIf(Entity::m_213877_);
        return !ring.isEmpty();
    }

    /**
     * Launches the next skull in alternating hands; the return (right hand?) tells the caller which
     * hand-side to aim from, or {@code null} when the ring is empty.
     */
    public static Boolean launchNext(ServerPlayer caster, DeathSkullsSpellDefinition def) {
        ArrayDeque<DeathSkullEntity> ring = WAITING.get(caster.m_20148_());
        if (ring == null) {
            return null;
        }
        // Skulls removed since the last call are pruned first. An emptied ring is dropped from the
        // map, and null tells the caller that nothing was fired.
        ring.removeIf(Entity::m_213877_);
        if (ring.isEmpty()) {
            WAITING.remove(caster.m_20148_());
            return null;
        }
        // Hand alternates with the number of skulls already launched; the right hand takes the
        // highest remaining slot, the left hand the lowest.
        boolean right = ((ring.peekFirst().getSlotCount() - ring.size()) & 1) == 0;
        DeathSkullEntity firing = null;
        // A linear scan for the extreme slot: the highest for the right hand, the lowest for the
        // left. On a tie the first skull found is kept.
        for (DeathSkullEntity s : ring) {
            if (firing == null
                    || (right ? s.getSlot() > firing.getSlot() : s.getSlot() < firing.getSlot())) {
                firing = s;
            }
        }
        // The skull leaves the ring before it fires, so the removal hook's ring.remove later fails
        // for it and cannot start the cooldown a second time.
        ring.remove(firing);
        firing.fire(caster, def);
        // Launching the last skull starts the cooldown here; despawning the last waiting skull
        // reaches endEffect through m_142687_ instead.
        if (ring.isEmpty()) {
            WAITING.remove(caster.m_20148_());
            endEffect(caster, def);
        }
        return right;
    }

    /**
     * Spawns one curving bolt of Mornesprit at {@code from}, heading along {@code initialDir} (or
     * straight at {@code target} when that is zero) and locked on {@code target}. It steers toward
     * the lock at a limited turn rate and despawns past {@code range} (plus a small margin).
     */
    public static void fireBolt(ServerPlayer master, LivingEntity caster, LivingEntity target,
                                Vec3 from, Vec3 initialDir, int spellLevel,
                                double base, double ratio, float speed, double range) {
        // master supplies the level and owner of the projectile. caster, which may be a different
        // living entity, is kept as boltCaster: it deals the damage, and the bolt despawns when it
        // dies. Slot 0 of 1 keeps the ring fields neutral.
        Level level = master.m_9236_();
        DeathSkullEntity bolt = new DeathSkullEntity(level, master, spellLevel, 0, 1);
        bolt.boltBase = base;
        bolt.boltRatio = ratio;
        bolt.boltCaster = caster;
        bolt.f_19804_.m_135381_(DATA_BOLT, true);
        bolt.f_19804_.m_135381_(DATA_STATE, STATE_FLIGHT);
        // A newly created entity's tick counter starts at zero, so zero makes the flight lifetime
        // count from spawn. The lifetime used is the Death Skulls projectile lifetime.
        bolt.flightStartTick = 0; // lifetime counts from spawn
        bolt.m_6034_(from.f_82479_, from.f_82480_ - bolt.m_20206_() / 2.0, from.f_82481_);
        bolt.lockOn(target);
        // A squared length under 1e-6 counts as no direction; the bolt then heads from from toward
        // the target's position. Either vector is normalised and scaled to speed.
        Vec3 dir = initialDir.m_82556_() < 1.0e-6 ? target.m_20182_().m_82546_(from) : initialDir;
        bolt.m_20256_(dir.m_82541_().m_82490_(speed));
        // The bolt gets 2 blocks of margin beyond range, where a Death Skull gets 1.
        bolt.setRange(from, range + 2.0);
        level.m_7967_(bolt);
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, ModSounds.SKULL_LAUNCH.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.3F, 1.15F + level.f_46441_.m_188501_() * 0.1F);
    }

    /** True for Mornesprit's bolts (curve toward their lock; never orbit). */
    public boolean isBolt() {
        return f_19804_.m_135370_(DATA_BOLT);
    }

    /** Puts this waiting skull into flight, shot from its current position toward a locked target. */
    private void fire(ServerPlayer caster, DeathSkullsSpellDefinition def) {
        this.f_19804_.m_135381_(DATA_STATE, STATE_FLIGHT);
        // Lifetime starts from the current tick, so the time spent waiting in the ring does not
        // shorten the flight.
        this.flightStartTick = this.f_19797_;
        double range = def.getProjectileRange(spellLevel);
        Vec3 aim = SpellProjectileLauncher.shootLockedFrom(caster, this, m_20182_(), range,
                def.getProjectileSpeed());
        // The range origin is the Vec3 returned by shootLockedFrom, and the range is extended by
        // one block; for a range of 20 the skull despawns beyond 21 blocks, so rangeSq is 441.
        setRange(aim, range + 1);

        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.SKULL_LAUNCH.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5F, 0.95F + f_19796_.m_188501_() * 0.1F);
    }

    /**
     * The ring just emptied: starts the spell's cooldown if its effect is still active for a living
     * caster.
     */
    private static void endEffect(ServerPlayer caster, DeathSkullsSpellDefinition def) {
        // With no caster, or a caster that is not alive, no cooldown starts.
        if (caster == null || !caster.m_6084_()) {
            return;
        }
        PlayerSpellData data =
                caster.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        // The cooldown starts only while the spell's effect is still active, so an effect that
        // already ended does not start a second one.
        if (data != null && data.isEffectActive(def.getId())) {
            SpellCastManager.startCooldown(caster, def);
        }
    }

    /**
     * Removes a waiting skull from its caster's ring; when that empties the ring, the effect ends.
     */
    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        // This runs only on the server, only for skulls built with a caster, and only while the
        // skull is still waiting. ring.remove returns false for skulls already taken by launchNext
        // or by a replaced ring, so only a removal that empties the live ring starts the cooldown.
        if (!m_9236_().m_5776_() && casterId != null && getState() == STATE_WAIT) {
            ArrayDeque<DeathSkullEntity> ring = WAITING.get(casterId);
            if (ring != null && ring.remove(this)) {
                if (ring.isEmpty()) {
                    WAITING.remove(casterId);
                    // The last waiting skull is gone: the cooldown starts now.
                    if (m_20194_() != null) {
                        endEffect(m_20194_().m_6846_().m_11259_(casterId),
                                DeathSkullsSpellDefinition.INSTANCE);
                    }
                }
            }
        }
    }

    private void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        // A range of 0 or less turns off the range check entirely; only the flight lifetime can
        // then end the shot.
        this.originSet = range > 0;
    }

    // ==================== waiting ring math ====================

    /**
     * One ring slot's hold point from the caster's interpolated pose: behind the caster's body yaw,
     * spread sideways by slot, at most of the caster's height, each slot drifting on its own phases.
     */
    public static Vec3 waitPoint(Entity caster, int slot, int slotCount, float age, float partialTicks) {
        // Interpolates the previous and current position by partialTicks; server ticks pass 1.0,
        // which gives the current position.
        double cx = Mth.m_14139_(partialTicks, caster.f_19854_, caster.m_20185_());
        double cy = Mth.m_14139_(partialTicks, caster.f_19855_, caster.m_20186_());
        double cz = Mth.m_14139_(partialTicks, caster.f_19856_, caster.m_20189_());
        float yaw = caster instanceof LivingEntity living
                ? Mth.m_14189_(partialTicks, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partialTicks, caster.f_19859_, caster.m_146908_());
        double rad = Math.toRadians(yaw);
        // Forward is (-sin, cos) and right is (-cos, -sin) for the body yaw. At yaw 0, forward is
        // +Z and right is -X; subtracting forward times backDist places the point behind the
        // caster.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double rx = -Math.cos(rad);
        double rz = -Math.sin(rad);

        double seed = slot * 2.39996; // golden angle: never-aligned per-slot phases
        // Even spacing across the width: 3 slots give -0.8, 0 and +0.8. A single slot sits
        // centred, which also avoids dividing by zero.
        double side = slotCount <= 1 ? 0 : -WAIT_SPREAD + 2 * WAIT_SPREAD * slot / (slotCount - 1);
        // Each component of the hold drifts on two slow, out-of-phase sines, so the skulls wander
        // independently instead of moving in unison.
        side += 0.16 * Math.sin(age * 0.029 + seed)
                + 0.07 * Math.sin(age * 0.067 + seed * 1.7);
        // Trace for yaw 0, age 0, slot 0 of 3: side is -0.8 and backDist is 0.85 + 0.12 = 0.97, so
        // the point is 0.8 blocks toward +X, 0.97 blocks toward -Z, and 0.85 of the caster's
        // height up.
        double backDist = WAIT_BACK
                + 0.12 * Math.cos(slot * 1.3)
                + 0.15 * Math.sin(age * 0.025 + seed * 0.7)
                + 0.06 * Math.sin(age * 0.071 + seed * 2.9);
        double height = caster.m_20206_() * WAIT_HEIGHT + ((slot & 1) == 1 ? WAIT_STAGGER : 0)
                + 0.12 * Math.sin(age * 0.041 + seed * 2.3)
                + 0.05 * Math.sin(age * 0.088 + seed);

        return new Vec3(
                cx - fx * backDist + rx * side,
                cy + height,
                cz - fz * backDist + rz * side);
    }

    /**
     * Orientation wobble (three angles in degrees) of a waiting skull, on slow per-slot clocks.
     */
    public static float[] waitWobble(float age, int slot) {
        // Uses the same per-slot seed spacing as waitPoint. The three angles swing by up to 14, 7
        // and 9 degrees on different slow frequencies.
        double seed = slot * 2.39996;
        return new float[] {
                (float) (14 * Math.sin(age * 0.037 + seed)),
                (float) (7 * Math.sin(age * 0.053 + seed * 1.9)),
                (float) (9 * Math.sin(age * 0.045 + seed * 0.6))
        };
    }

    /**
     * Soft float around the flight position, derived from the synced velocity: sway along the
     * flight's local right axis, bob along its local up axis.
     */
    public Vec3 flightSway(float age) {
        Vec3 v = m_20184_();
        double speed = v.m_82553_();
        // With a near-zero velocity there is no frame to orient by, so no offset is added.
        if (speed < 1.0E-4) {
            return Vec3.f_82478_;
        }
        Vec3 forward = v.m_82490_(1.0 / speed);
        // right is forward crossed with world up. In straight vertical flight that cross product
        // is near zero, so +X is used instead. up is then right crossed with forward,
        // perpendicular to both.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 up = right.m_82537_(forward);
        // Sway and bob run at frequencies of 0.45 and 0.60, so the float traces a shifting loop
        // rather than a line.
        return right.m_82490_(Mth.m_14031_(age * 0.45f) * FLOAT_SWAY)
                .m_82549_(up.m_82490_(Mth.m_14031_(age * 0.60f) * FLOAT_BOB));
    }

    /**
     * This frame's visual centre: the caster's live ring slot while waiting, otherwise the
     * interpolated position (plus {@link #flightSway} in flight).
     */
    public Vec3 drawnCenter(float age, float partialTicks) {
        // A waiting skull whose caster is not loaded falls back to its own interpolated position,
        // without sway.
        if (getState() == STATE_WAIT) {
            Entity caster = getCaster();
            if (caster != null) {
                return waitPoint(caster, getSlot(), getSlotCount(), age, partialTicks);
            }
        }
        // Half the height is added, because the entity position is at its feet while the drawn
        // centre is the middle of the skull.
        Vec3 at = new Vec3(
                Mth.m_14139_(partialTicks, f_19854_, m_20185_()),
                Mth.m_14139_(partialTicks, f_19855_, m_20186_()) + m_20206_() / 2.0,
                Mth.m_14139_(partialTicks, f_19856_, m_20189_()));
        return getState() == STATE_FLIGHT ? at.m_82549_(flightSway(age)) : at;
    }

    // ==================== accessors ====================

    public Entity getCaster() {
        // Resolves the synced network id. It returns null for the default -1 or when the caster is
        // not loaded in this level.
        return m_9236_().m_6815_(f_19804_.m_135370_(DATA_CASTER_ID));
    }

    public byte getState() {
        return f_19804_.m_135370_(DATA_STATE);
    }

    public boolean isWaiting() {
        return getState() == STATE_WAIT;
    }

    /** The skull's ring slot. */
    public int getSlot() {
        return f_19804_.m_135370_(DATA_SLOT);
    }

    public int getSlotCount() {
        return f_19804_.m_135370_(DATA_SLOT_COUNT);
    }

    @Override
    protected void m_8097_() {
        // Defaults: waiting, no caster, slot 0 of 1, no lock, not a bolt. fireBolt and fire
        // overwrite the state.
        this.f_19804_.m_135372_(DATA_STATE, STATE_WAIT);
        this.f_19804_.m_135372_(DATA_CASTER_ID, -1);
        this.f_19804_.m_135372_(DATA_SLOT, (byte) 0);
        this.f_19804_.m_135372_(DATA_SLOT_COUNT, (byte) 1);
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
        this.f_19804_.m_135372_(DATA_BOLT, false);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Stores the target's network id, so clients share the lock. fireBolt sets it before the
        // bolt is added to the level.
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override
    protected float m_7139_() {
        return 0;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Only flying skulls collide, and only with entities the caster may affect and the lock allows.
        return getState() == STATE_FLIGHT && super.m_5603_(target)
                && SpellCastManager.canAffect(m_19749_(), target)
                && SpellProjectileLauncher.canHitLocked(lockedTarget(), target);
    }

    @Override
    public void m_8119_() {
        if (isWaiting()) {
            // Waiting skulls run only m_6075_ and skip the superclass flight tick. Each tick they
            // snap to their ring slot with zero velocity, so they never drift under physics.
            m_6075_();
            Entity caster = getCaster();
            if (caster != null) {
                Vec3 at = waitPoint(caster, getSlot(), getSlotCount(), f_19797_, 1.0f);
                m_6034_(at.f_82479_, at.f_82480_ - m_20206_() / 2.0, at.f_82481_);
                m_20256_(Vec3.f_82478_);
            }
            // The client only ticks the renderer and returns; the despawn rules below run only on
            // the server.
            if (m_9236_().m_5776_()) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> DeathSkullRenderer.clientTick(this));
                return;
            }
            // Despawn when the caster is gone, dead, in another level, or the skull outlived its lifetime.
            int lifetime = DeathSkullsSpellDefinition.INSTANCE.getSkullLifetimeTicks();
            // A caster that is missing, not a ServerPlayer, dead or in another level despawns the
            // skull. A lifetime of 0 or less means waiting skulls have no age limit.
            if (!(caster instanceof ServerPlayer player) || !player.m_6084_()
                    || player.m_9236_() != m_9236_()
                    || (lifetime > 0 && f_19797_ > lifetime)) {
                m_146870_();
            }
            return;
        }

        // Flight: a bolt curves toward its lock (heading bent at BOLT_TURN each tick, speed kept);
        // a normal shot homes through the launcher.
        Vec3 steered;
        // Steering happens before the superclass tick, so this tick's movement already uses the
        // new velocity. A null result keeps the current velocity.
        if (isBolt()) {
            steered = steerCurved(lockedTarget(), m_20184_());
        } else {
            steered = SpellProjectileLauncher.steer(this, lockedTarget(), m_20184_());
        }
        if (steered != null) {
            m_20256_(steered);
        }
        super.m_8119_();

        if (m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DeathSkullRenderer.clientTick(this));
            return;
        }

        // A bolt dies with its caster.
        if (isBolt() && (boltCaster == null || !boltCaster.m_6084_()
                || boltCaster.m_213877_())) {
            m_146870_();
            return;
        }
        // Past its range or flight lifetime, the shot despawns.
        if ((originSet && m_20275_(originX, originY, originZ) > rangeSq)
                || f_19797_ - flightStartTick > DeathSkullsSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            m_146870_();
        }
    }

    /**
     * Bolt-mode aim: bend the current heading toward the lock's centre by {@link #BOLT_TURN} and keep
     * the speed — so the bolt curves as it hunts instead of snapping onto the target. No lock:
     * straight line.
     */
    private Vec3 steerCurved(LivingEntity target, Vec3 current) {
        // Without a lock, without a velocity, or with a zero result, it returns null, and the bolt
        // keeps flying straight.
        if (target == null || current == null) {
            return null;
        }
        double speed = current.m_82553_();
        if (speed < 1.0E-6) {
            return null;
        }
        // Aims from the skull's centre to the centre of the target's bounding box.
        Vec3 from = m_20182_().m_82520_(0, m_20206_() / 2.0, 0);
        Vec3 toward = target.m_20191_().m_82399_().m_82546_(from);
        if (toward.m_82556_() < 1.0E-6) {
            return null;
        }
        // Worked trace: heading (1,0,0) and toward (0,0,1) with a fraction of 0.2 give
        // (0.8,0,0.2). Normalised, that is about (0.970,0,0.243), a turn of roughly 14 degrees
        // this tick, and it is then rescaled to the old speed.
        Vec3 heading = current.m_82490_(1.0 / speed).m_165921_(toward.m_82541_(), BOLT_TURN);
        if (heading.m_82556_() < 1.0E-6) {
            return null;
        }
        return heading.m_82541_().m_82490_(speed);
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The superclass handling runs first. Client-side hits stop there, so the packet, the
        // explosion and the despawn happen once, on the server.
        super.m_6532_(result);
        if (m_9236_().m_5776_()) {
            return;
        }
        // Every hit, block or entity, ends in an impact effect.
        boolean bolt = isBolt();
        // The impact packet goes to players within 64 blocks of the hit, in the same dimension.
        // The id string tells the two spells apart.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        m_20185_(), m_20186_(), m_20189_(), 64, m_9236_().m_46472_())),
                new SpellImpactPacket(bolt ? "mornesprit" : "death_skulls",
                        m_20185_(), m_20186_() + m_20206_() / 2.0, m_20189_()));
        // The shot dies in a soul explosion — smaller for the bolt.
        SoulExplosionEntity.spawnAt(m_9236_(), m_20185_(), m_20186_() + m_20206_() / 2.0, m_20189_(),
                bolt ? BOLT_EXPLOSION_SCALE : 1.0f);
        // Every hit despawns the shot, so a skull never passes through its first target.
        m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().m_5776_()) {
            return;
        }
        Entity owner = m_19749_();
        Entity hit = result.m_82443_();
        // Hits on a multipart piece are redirected to the parent entity, so damage and the owner
        // check apply to the whole entity.
        if (hit instanceof PartEntity<?> part) {
            hit = part.getParent();
        }
        if (hit == owner) {
            return;
        }
        if (hit instanceof LivingEntity target) {
            if (isBolt()) {
                // Mornesprit's bolt: non-physical damage from the bolt's coefficients, dealt as its
                // living caster.
                MornespritSpellDefinition bolt = MornespritSpellDefinition.INSTANCE;
                LivingEntity caster = boltCaster;
                // If the bolt's caster is gone or dead, the hit deals nothing, but the explosion
                // in m_6532_ still happens.
                if (caster == null || !caster.m_6084_()) {
                    return;
                }
                boolean dealt;
                if (LevelingBridge.isLoaded()) {
                    dealt = LevelingBridge.dealSpellDamage(caster, target, this,
                            boltBase, boltRatio, false, bolt.getElement().getId());
                } else {
                    // Without LevelingBridge, the damage source names the owner when there is one,
                    // and boltRatio goes unused.
                    DamageSource source = owner != null
                            ? m_269291_().m_269104_(this, owner)
                            : m_269291_().m_269425_();
                    dealt = target.m_6469_(source, (float) Math.max(1.0, boltBase));
                }
                // Progression credit needs both damage actually dealt and a player owner; a bolt
                // cast for a non-player earns none.
                if (dealt && owner instanceof ServerPlayer player) {
                    SpellProgressionManager.onSpellHit(player, bolt, target);
                }
                return;
            }

            DeathSkullsSpellDefinition def = DeathSkullsSpellDefinition.INSTANCE;
            boolean dealt;
            // Leveled damage needs both a living owner and LevelingBridge; otherwise the spell's
            // standalone damage for this level is applied through a plain source.
            if (owner instanceof LivingEntity living && LevelingBridge.isLoaded()) {
                dealt = LevelingBridge.dealSpellDamage(living, target, this,
                        def.getBaseDamage(spellLevel), def.getRatioPercent(spellLevel),
                        def.isPhysical(), def.getElement().getId());
            } else {
                DamageSource source = owner != null
                        ? m_269291_().m_269104_(this, owner)
                        : m_269291_().m_269425_();
                dealt = target.m_6469_(source, (float) def.getStandaloneDamage(spellLevel));
            }
            if (dealt && owner instanceof ServerPlayer player) {
                SpellProgressionManager.onSpellHit(player, def, target);
            }
            // Fear needs dealt damage, a target still alive, the "fear" milestone at this level,
            // and a roll scaled to 0–100 under the chance: a chance of 25 passes when the scaled
            // roll is below 25.
            if (dealt && owner instanceof LivingEntity living
                    && target.m_6084_() && def.hasMilestone("fear", spellLevel)
                    && f_19796_.m_188500_() * 100.0 < def.getFearChancePercent()) {
                LevelingBridge.applyFear(living, target, def.getFearDurationTicks());
            }
        }
    }

    // ==================== dark trail (bolt renderer) ====================

    /** Prepends a position onto the dark-trail ring (newest first). */
    public void pushTrail(Vec3 at) {
        if (trail == null) {
            // The array is allocated on first use, as 8 points of 3 doubles each, 24 in all.
            trail = new double[TRAIL_POINTS * 3];
        }
        // Shifts every point back by one slot of 3 doubles, dropping the oldest, then writes the
        // newest at index 0. After 10 pushes trailSize stays at 8.
        System.arraycopy(trail, 0, trail, 3, trail.length - 3);
        trail[0] = at.f_82479_;
        trail[1] = at.f_82480_;
        trail[2] = at.f_82481_;
        trailSize = Math.min(TRAIL_POINTS, trailSize + 1);
    }

    /**
     * Returns the internal array itself, which is null before the first push; callers should read
     * only trailSize points.
     */
    public double[] trail() {
        return trail;
    }

    public int trailSize() {
        return trailSize;
    }

    // ==================== client own-waiting list ====================

    /** Adds this skull to, or removes it from, the client-side waiting list. */
    public void setClientCounted(boolean counted) {
        // The guard keeps a skull from being added to the list twice, or removed when it was never
        // added.
        if (counted == clientCounted) {
            return;
        }
        clientCounted = counted;
        if (counted) {
            CLIENT_OWN_WAITING.add(this);
        } else {
            CLIENT_OWN_WAITING.remove(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Removal from the world on the client takes the skull out of the static list.
        if (m_9236_().m_5776_()) {
            setClientCounted(false);
        }
    }

    /** Count of skulls in the client-side waiting list, dropping removed or launched ones first. */
    public static int clientOwnWaitingCount() {
        // The static list is shared by every client skull. Removed and launched skulls are pruned
        // here, so the count reflects only skulls that are still waiting.
        CLIENT_OWN_WAITING.removeIf(s -> s.m_213877_() || !s.isWaiting());
        return CLIENT_OWN_WAITING.size();
    }
}
