/*
 * Runs a timed whip-lash area attack on the server and mirrors its timing on the client. start
 * spawns one entity per caster, copies the spell's range, fan half-angle, interval, strike count
 * and lock target into synced data, and records the entity in a static per-caster map. Each server
 * tick moves it onto the caster, re-checks the lock at local tick 2 and hits at local tick 3 of
 * every interval, then discards it after the last interval. The client tick and the renderer
 * derive strike and local tick from the same age and the same static lash-shape helpers, so tip
 * particles, drawn lash and server hits stay in step.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.WhipFlurrySpellDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A flurry of whip lashes: a server-owned entity that follows its caster and throws {@code strikes}
 * lashes, one every {@code interval} ticks, alternating the sweep direction each strike. It despawns
 * itself once all swings are thrown, or early when the caster is gone. The client draws each lash with
 * {@link WhipFlurryRenderer}.
 *
 * On tick {@link #HIT_TICK} of each swing every target inside the fan is struck at once. The lock target
 * picked at start is re-checked one tick before each strike and dropped once it dies, leaves, strays out
 * of reach or out of the caster's sight.
 */
public class WhipFlurryEntity extends Entity {

    /** Ticks the lash takes to unfurl before the sweep. */
    public static final int WINDUP_TICKS = 2;
    /** Ticks the lash spends sweeping through the strike. */
    public static final int SWEEP_TICKS = 3;
    /**
     * Tick within a swing ({@code age % interval}) at which the fan strikes: the first tick of the sweep,
     * so the damage lands as the lash snaps across.
     */
    public static final int HIT_TICK = 3;
    /** How far past the cone edge the lash tip overswings, as a multiple of the half-angle. */
    private static final double OVERSWING = 1.15;
    /** Vertical offset of the lash tip, in blocks, for each swing; cycles every four strikes. */
    private static final double[] STRIKE_HEIGHT = {0.0, 0.15, -0.25, 0.2};

    /** Whip-leather dust at the lash tip. */
    private static final DustParticleOptions LEATHER_DUST = new DustParticleOptions(
            new Vector3f(0.75F, 0.55F, 0.32F), 0.8F);

    /**
     * Synced values are written once by start on the server and read on the client by
     * clientTipParticles and the renderer; their defaults are registered in m_8097_.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STRIKES =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_INTERVAL =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_RANGE =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HALF_ANGLE =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds the locked target's entity id, or -1 for free aim; refreshLock may reset it to -1
     * mid-flurry, after which every later swing aims by the caster's look direction.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(WhipFlurryEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Extra distance past the range (plus the target's half-width) a locked target may stray before the
     * lock drops.
     */
    private static final double LOCK_KEEP_MARGIN = 2.0D;

    /** Server-tracked active flurry per caster; starting a new one replaces the previous. */
    private static final Map<UUID, WhipFlurryEntity> ACTIVE = new HashMap<>();

    /**
     * Set only by start, never restored from saved data, so a flurry loaded any other way has a
     * null owner and ownerPresent discards it on its first server tick.
     */
    private ServerPlayer owner;
    private UUID ownerId;
    private int spellLevel = 1;

    public WhipFlurryEntity(EntityType<? extends WhipFlurryEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true); // no gravity
    }

    /**
     * Starts a flurry for {@code player} at the given {@code spellLevel}. Any previous flurry of the same
     * caster is removed first. Range, fan angle, strike interval and the initial lock target are
     * snapshotted into synced data.
     */
    public static void start(ServerPlayer player, WhipFlurrySpellDefinition spell, int spellLevel, int strikes) {
        // The old flurry is taken out of the map before it is discarded, so its own
        // onRemovedFromWorld finds no entry for itself and removes nothing else.
        WhipFlurryEntity previous = ACTIVE.remove(player.m_20148_());
        if (previous != null) {
            previous.m_146870_();
        }
        Level level = player.m_9236_();
        WhipFlurryEntity flurry = new WhipFlurryEntity(ModEntities.WHIP_FLURRY.get(), level);
        flurry.owner = player;
        flurry.ownerId = player.m_20148_();
        // Both spell level and strike count are clamped to at least 1; a count of 0 would
        // otherwise end the flurry on its first tick without a swing.
        flurry.spellLevel = Math.max(1, spellLevel);
        flurry.f_19804_.m_135381_(DATA_OWNER_ID, player.m_19879_());
        flurry.f_19804_.m_135381_(DATA_STRIKES, Math.max(1, strikes));
        flurry.f_19804_.m_135381_(DATA_INTERVAL, spell.getStrikeIntervalTicks());
        flurry.f_19804_.m_135381_(DATA_RANGE, (float) spell.getRange());
        // The full fan angle is halved and stored in radians: a 70 degree fan gives 35 degrees,
        // about 0.611 rad, the same as the 0.61 default.
        flurry.f_19804_.m_135381_(DATA_HALF_ANGLE, (float) Math.toRadians(spell.getFanAngleDegrees() / 2.0D));
        LivingEntity locked = SpellProjectileLauncher.findLockTarget(player, spell.getRange());
        // A null result from findLockTarget is stored as -1, the free-aim marker that
        // getLockedEntity checks.
        flurry.f_19804_.m_135381_(DATA_LOCKED_ID, locked == null ? -1 : locked.m_19879_());
        flurry.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(flurry);
        // Registered only after the entity has been added to the level, so the map never holds a
        // flurry that failed to be constructed and added.
        ACTIVE.put(flurry.ownerId, flurry);
    }

    // -- Synced data --------------------------------------------------------

    @Override
    protected void m_8097_() {
        // Fallback values that start always overwrites on the server; with these defaults a flurry
        // throws 3 swings of 7 ticks over ages 0 to 20.
        this.f_19804_.m_135372_(DATA_OWNER_ID, -1);
        this.f_19804_.m_135372_(DATA_STRIKES, 3);
        this.f_19804_.m_135372_(DATA_INTERVAL, 7);
        this.f_19804_.m_135372_(DATA_RANGE, 5.0F);
        this.f_19804_.m_135372_(DATA_HALF_ANGLE, 0.61F);
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
    }

    public int getOwnerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    public int getStrikes() {
        return this.f_19804_.m_135370_(DATA_STRIKES);
    }

    public int getInterval() {
        return this.f_19804_.m_135370_(DATA_INTERVAL);
    }

    public float getRange() {
        return this.f_19804_.m_135370_(DATA_RANGE);
    }

    public float getHalfAngle() {
        return this.f_19804_.m_135370_(DATA_HALF_ANGLE);
    }

    /** Current lock id, or -1 when free-aiming. */
    public int getLockedId() {
        return this.f_19804_.m_135370_(DATA_LOCKED_ID);
    }

    public Entity getLockedEntity() {
        // A negative id returns null without a lookup; a non-negative id whose entity can no
        // longer be found also yields null, which refreshLock treats as a lost lock.
        int id = getLockedId();
        return id < 0 ? null : this.m_9236_().m_6815_(id);
    }

    /** Aim direction toward the locked target's center, free-aim look direction when unlocked or gone. */
    public static Vec3 aimDirection(Entity caster, Entity locked, float partialTick) {
        if (locked != null && locked.m_6084_()) {
            Vec3 eye = caster.m_20299_(partialTick);
            // Aims at the target's mid-height point, interpolated by partialTick so the drawn lash
            // follows a moving target smoothly.
            Vec3 center = locked.m_20318_(partialTick).m_82520_(0.0D, locked.m_20206_() * 0.5D, 0.0D);
            Vec3 toward = center.m_82546_(eye);
            // When the eye and target centre nearly coincide the vector can't be normalized
            // meaningfully, so the caster's look direction is used instead.
            if (toward.m_82556_() > 1.0E-4D) {
                return toward.m_82541_();
            }
        }
        return caster.m_20252_(partialTick);
    }

    /** Horizontal axis to the caster's right of {@code forward} — fan sweeps and the strike arc run along it. */
    public static Vec3 aimRight(Vec3 forward, float casterYawDegrees) {
        // Rotates the horizontal part of forward a quarter turn: forward (0, 0, 1) gives right
        // (-1, 0, 0), and forward is then orthogonal to right whatever its pitch.
        double rx = -forward.f_82481_;
        double rz = forward.f_82479_;
        double length = Math.sqrt(rx * rx + rz * rz);
        // A vertical forward has no horizontal part, so the length drops to near zero and the axis
        // is built from the yaw instead.
        if (length < 1.0E-4D) {
            // looking straight up or down: fall back to the caster's yaw
            float yaw = casterYawDegrees * 0.017453292F;
            return new Vec3(-Mth.m_14089_(yaw), 0.0D, -Mth.m_14031_(yaw));
        }
        return new Vec3(rx / length, 0.0D, rz / length);
    }

    /** Alternating sweep direction along {@link #aimRight}: +1 for even strikes, -1 for odd. */
    public static int sweepSign(int strike) {
        return (strike & 1) == 0 ? 1 : -1;
    }

    /** The {@code strike}-th swing's lash tip height offset in blocks — see {@link #STRIKE_HEIGHT}. */
    public static double strikeHeight(int strike) {
        // Cycles through the four heights: strike 5 uses index 1, a 0.15 block lift.
        return STRIKE_HEIGHT[strike % STRIKE_HEIGHT.length];
    }

    /**
     * The lash tip's horizontal angle (relative to the aim direction) at {@code local} ticks into the
     * given strike's swing: held at the start edge during the windup, swept across to the opposite edge,
     * then held there. The start edge alternates sides every strike.
     */
    public static double lashAngle(int strike, float local, double halfAngle) {
        // With the default 0.61 rad half-angle the edge sits at about 0.7015 rad, on the positive
        // side for even strikes and the negative side for odd ones.
        double edge = sweepSign(strike) * halfAngle * OVERSWING;
        if (local <= WINDUP_TICKS) {
            return edge; // windup: held at the start edge
        }
        if (local >= WINDUP_TICKS + SWEEP_TICKS) {
            return -edge; // recover: held at the opposite edge
        }
        // Normalized progress through the sweep: local 3.5 gives k 0.5, smoothstep keeps it at
        // 0.5, and the angle crosses 0, the aim line, halfway through the sweep.
        double k = (local - WINDUP_TICKS) / (float) SWEEP_TICKS;
        k = k * k * (3.0D - 2.0D * k); // smoothstep
        return edge * (1.0D - 2.0D * k);
    }

    /**
     * The lash arc's length factor at {@code local} ticks into the given swing: the lash unfurls during
     * the windup, holds through the sweep, then retracts over the rest of the interval.
     */
    public static float lashExtend(float local, int interval) {
        if (local < WINDUP_TICKS) {
            // Grows linearly over the windup: local 1 gives 0.5; the max guards against a negative
            // local.
            return Math.max(0.0F, local / WINDUP_TICKS);
        }
        if (local < WINDUP_TICKS + SWEEP_TICKS) {
            return 1.0F;
        }
        // Retraction spans the rest of the interval, at least one tick: interval 7 leaves 2 ticks,
        // so local 6 gives 0.5 and the lash is fully back by the next swing.
        float back = Math.max(1, interval - WINDUP_TICKS - SWEEP_TICKS);
        return Math.max(0.0F, 1.0F - (local - WINDUP_TICKS - SWEEP_TICKS) / back);
    }

    /**
     * How far the lash near the hand trails the tip at {@code local} ticks into the given swing:
     * 0 outside the sweep, peaking at 1 mid-sweep. Also gates the client's tip particles.
     */
    public static float lashLag(float local) {
        if (local <= WINDUP_TICKS || local >= WINDUP_TICKS + SWEEP_TICKS) {
            return 0.0F;
        }
        // A half sine over the sweep: local 3 gives about 0.866, local 3.5 the peak of 1, and both
        // sweep ends give 0.
        return Mth.m_14031_((local - WINDUP_TICKS) / (float) SWEEP_TICKS * 3.1415927F);
    }

    // -- Tick ---------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies only spawn particles; all hits, lock changes and removal happen on the
        // server.
        if (this.m_9236_().m_5776_()) {
            clientTipParticles();
            return;
        }
        if (!ownerPresent()) {
            this.m_146870_();
            return;
        }
        // Moves the entity onto the caster's feet each tick so its position and widened render box
        // travel with the caster.
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());

        // One is taken off the tick counter; clientTipParticles and the renderer apply the same
        // shift, so all three agree on strike and local tick.
        int age = this.f_19797_ - 1;
        int interval = getInterval();
        int strikes = getStrikes();
        int strike = age / interval;
        // The lock is re-checked at local tick 2, one tick before the hit, so a target that has
        // just died or slipped out of sight is not struck.
        if (strike < strikes && age % interval == WINDUP_TICKS) {
            refreshLock();
        }
        if (strike < strikes && age % interval == HIT_TICK) {
            strikeFan(WhipFlurrySpellDefinition.INSTANCE, strike, strike == strikes - 1);
        }
        // With 3 strikes of 7 ticks the last hit lands at age 17 and the entity is discarded at
        // age 21, after the final retraction has played.
        if (age >= strikes * interval) {
            this.m_146870_(); // all swings thrown
        }
    }

    /**
     * Drops the lock when the locked entity is gone, dead, in another level, beyond the range plus
     * {@link #LOCK_KEEP_MARGIN}, or out of the owner's line of sight.
     */
    private void refreshLock() {
        Entity locked = getLockedEntity();
        // Nothing to do when already free-aiming; a stored id whose entity can't be found falls
        // through and is cleared, since the instanceof check fails.
        if (locked == null && getLockedId() < 0) {
            return;
        }
        // The reach allowance grows with target size: range 5 and a 0.6 wide target allow 5 + 0.3
        // + 2 = 7.3.
        boolean valid = locked instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()
                && living.m_9236_() == this.m_9236_()
                && living.m_20270_(owner) <= getRange() + living.m_20205_() * 0.5D + LOCK_KEEP_MARGIN
                && owner.m_142582_(living);
        if (valid) {
            return;
        }
        this.f_19804_.m_135381_(DATA_LOCKED_ID, -1);
    }

    /**
     * The strike: every living entity inside the fan — within range (target half-width included), within
     * the half-angle, within the fan's vertical thickness and in the owner's line of sight — takes one hit.
     * The locked target skips the fan checks but still needs line of sight. One swing sound per strike,
     * one confirmation sound when anything was struck; knockback on the final strike only.
     */
    private void strikeFan(WhipFlurrySpellDefinition spell, int strike, boolean last) {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        double range = getRange();
        double half = getHalfAngle();
        Entity locked = getLockedEntity();
        Vec3 forward = aimDirection(owner, locked, 1.0F);
        Vec3 right = aimRight(forward, owner.m_146908_());
        // forward and right are orthogonal unit vectors, so their cross product is a unit normal
        // and the three form an orthonormal frame for the projections below.
        Vec3 normal = forward.m_82537_(right); // normal to the fan plane
        Vec3 eye = owner.m_146892_();
        double thickness = spell.getFanVerticalTolerance();
        // Knockback needs both the final swing and the knockback milestone reached at the stored
        // spell level.
        boolean knockback = last && spell.hasMilestone("knockback", this.spellLevel);

        // A cube around the eye padded 2 blocks beyond range, so broad entities near the rim are
        // still gathered before the precise fan test.
        AABB zone = new AABB(eye, eye).m_82400_(range + 2.0D);
        boolean any = false;
        for (LivingEntity target : server.m_45976_(LivingEntity.class, zone)) {
            // Skips the caster, targets failing the shown state checks, targets
            // SpellCastManager.canAffect rejects, and players for whom the shown player check
            // holds.
            if (target == owner || !target.m_6084_() || target.m_5833_()
                    || !SpellCastManager.canAffect(owner, target)
                    || (target instanceof Player player && player.m_7500_())) {
                continue;
            }
            double halfWidth = target.m_20205_() * 0.5D;
            // The locked target skips the fan checks
            if (target == locked) {
                // Horizontal offset from the caster's feet, used only as the knockback direction
                // inside hit.
                double dx = target.m_20185_() - owner.m_20185_();
                double dz = target.m_20189_() - owner.m_20189_();
                if (owner.m_142582_(target) && hit(server, spell, target, dx, dz, knockback)) {
                    any = true;
                }
                continue;
            }
            // Offset from the caster's eye to the target's mid-height, split into distance along
            // the aim, sideways along right, and across the fan plane.
            Vec3 offset = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D).m_82546_(eye);
            double along = offset.m_82526_(forward);
            double side = offset.m_82526_(right);
            double across = offset.m_82526_(normal);
            if (Math.abs(across) > thickness + target.m_20206_() * 0.5D) {
                continue; // outside the fan's vertical thickness
            }
            // Distance within the fan plane, ignoring the across part that the thickness test has
            // already bounded.
            double dist = Math.sqrt(along * along + side * side);
            if (dist > range + halfWidth) {
                continue; // beyond the range
            }
            // Targets within their half-width plus 0.3 of the eye skip the angle test, so one
            // pressed against the caster is hit even if it stands beside or behind the aim line.
            if (dist > halfWidth + 0.3D) {
                double angle = Math.atan2(Math.abs(side), along);
                // The half-width adds the angle the target subtends: half-width 0.3 at distance 4
                // adds about 0.075 rad, widening a 0.61 rad cone to about 0.685.
                if (angle > half + Math.atan2(halfWidth, dist)) {
                    continue; // outside the cone (the target's half-width widens the rim)
                }
            }
            if (!owner.m_142582_(target)) {
                continue; // behind a wall
            }
            double dx = target.m_20185_() - owner.m_20185_();
            double dz = target.m_20189_() - owner.m_20189_();
            if (hit(server, spell, target, dx, dz, knockback)) {
                any = true;
            }
        }
        // Each later strike raises the swing sound's pitch: 0.9, 1.02, then 1.14 for three
        // strikes.
        float pitch = 0.9F + strike * 0.12F;
        server.m_6263_(null, owner.m_20185_(), owner.m_20186_() + 1.2D, owner.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, pitch);
        if (any) {
            // The confirmation sound plays once per strike however many targets were hit, and
            // picks its sound by whether this was the knockback finisher.
            server.m_6263_(null, owner.m_20185_(), owner.m_20186_() + 1.2D, owner.m_20189_(),
                    knockback ? SoundEvents.f_12314_ : SoundEvents.f_12316_,
                    SoundSource.PLAYERS, 0.9F, 1.3F);
        }
    }

    /** One lash hit — Leveling bridge when present, vanilla damage otherwise. False when the damage didn't land. */
    private boolean hit(ServerLevel server, WhipFlurrySpellDefinition spell, LivingEntity target,
                        double dx, double dz, boolean knockback) {
        boolean hit;
        // The bridge path passes base damage, ratio, physical flag and element id; without it a
        // flat standalone damage value for the spell level is dealt.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, this,
                    spell.getBaseDamage(this.spellLevel), spell.getRatioPercent(this.spellLevel), spell.isPhysical(),
                    spell.getElement().getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(this.m_269291_().m_269075_(owner), (float) spell.getStandaloneDamage(this.spellLevel));
        }
        // When the damage didn't land, no progression credit, hit particle or knockback is given,
        // and the caller doesn't count this target toward the confirmation sound.
        if (!hit) {
            return false;
        }
        SpellProgressionManager.onSpellHit(owner, spell, target);
        server.m_8767_(ParticleTypes.f_123766_, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Finisher shove away from the caster; bosses only when the spell allows it
        double strength = spell.getFinisherKnockbackStrength();
        // The squared-offset test skips the shove when the target stands almost exactly on the
        // caster, where the direction would be undefined.
        if (knockback && strength > 0.0D && target.m_6084_() && dx * dx + dz * dz > 1.0E-4D
                && (spell.finisherKnocksBosses() || !LevelingBridge.isBoss(target))) {
            target.m_147240_(strength, -dx, -dz);
            target.f_19864_ = true; // sync the new velocity to clients
            server.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    8, 0.25D, 0.25D, 0.25D, 0.2D);
        }
        return true;
    }

    /** Client lash tip: leather dust and a spark at the tip while the lash sweeps. */
    private void clientTipParticles() {
        // The caster is looked up through the synced owner id because the owner field is only set
        // on the server.
        Entity caster = this.m_9236_().m_6815_(getOwnerEntityId());
        if (caster == null) {
            return;
        }
        int age = this.f_19797_ - 1;
        int interval = getInterval();
        int strike = age / interval;
        if (strike >= getStrikes()) {
            return;
        }
        // Client ticks give whole-number locals, so particles appear only at locals 3 and 4; at 2
        // and 5 lashLag is 0.
        float local = age - strike * interval;
        if (lashLag(local) <= 0.0F) {
            return;
        }
        double angle = lashAngle(strike, local, getHalfAngle());
        Vec3 forward = aimDirection(caster, this.getLockedEntity(), 1.0F);
        Vec3 right = aimRight(forward, caster.m_146908_());
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The full range is used as the radius without the extend factor, which lashExtend keeps
        // at 1 throughout the sweep anyway.
        double radius = getRange();
        double x = caster.m_20185_() + (forward.f_82479_ * cos + right.f_82479_ * sin) * radius;
        double y = caster.m_20188_() - 0.3D + forward.f_82480_ * cos * radius
                + strikeHeight(strike) - 0.15D;
        double z = caster.m_20189_() + (forward.f_82481_ * cos + right.f_82481_ * sin) * radius;
        this.m_9236_().m_7106_(LEATHER_DUST, x, y, z, 0.0D, 0.0D, 0.0D);
        this.m_9236_().m_7106_(ParticleTypes.f_123797_, x, y, z, 0.0D, 0.05D, 0.0D);
    }

    // -- Lifecycle ----------------------------------------------------------

    private boolean ownerPresent() {
        // Fails when there is no owner, when the owner fails any of the shown state checks, or
        // when it is in another level; the tick then discards the flurry at once.
        return owner != null && owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_()
                && owner.m_9236_() == this.m_9236_();
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!this.m_9236_().m_5776_() && ownerId != null) {
            // The two-argument remove deletes the entry only while it still maps to this instance,
            // so a replaced flurry never evicts its successor.
            ACTIVE.remove(ownerId, this);
        }
    }

    /** Render box widened to the lash's reach. */
    @Override
    public AABB m_6921_() {
        // Range 5 widens the box by 6 blocks horizontally and 3 vertically so the lash isn't
        // culled while the entity itself is off screen.
        double r = getRange() + 1.0D;
        return this.m_20191_().m_82377_(r, 3.0D, r);
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        // The 64-block base is multiplied by the m_20150_ value and squared, so it is compared
        // against distanceSq without a square root.
        double max = 64.0D * this.m_20150_();
        return distanceSq < max * max;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Because owner is never restored, a reloaded flurry is discarded on its first tick regardless
     * of what might be saved.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // All state is set into entity data at spawn; nothing to persist.
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
