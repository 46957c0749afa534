/*
 * Implements a thrown, stationary turret summon. deploy picks a landing spot, enforces the
 * per-owner cap through the static ACTIVE registry, packs the throw arc into synced data and
 * spawns the entity. Each server tick then checks lifetime, owner tether and sleep range before
 * tickCombat picks a target and fires MachitexchTurretBoltProjectile shots. Static event handlers
 * record the owner's latest victim in OWNER_TARGET as the preferred target, and fold fleets on
 * dimension change, logout and respawn. Clients read the synced target id and flight data to
 * swivel the barrel, animate the throw and show muzzle flashes, while removal deregisters the
 * turret from ACTIVE.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.MachitexchTurretSpellDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Machitexch Turret: a brass turret the caster throws onto the battlefield. Once landed
 * and unfolded it swivels and fires bolts at nearby hostiles on the owner's attack cadence,
 * preferring the mob the owner last damaged. Several may stand at once, up to the spell's cap.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class MachitexchTurretEntity extends PathfinderMob implements GeoEntity {

    /** Ticks spent unfolding after landing. */
    public static final int DEPLOY_TICKS = 12;
    /** Ticks the firing pose holds after a shot. */
    public static final int RECOIL_TICKS = 5;
    /** Death animation length in ticks. */
    public static final int DEATH_TICKS = 20;

    /** Eye height above the entity origin: the muzzle. */
    public static final float MUZZLE_HEIGHT = 0.66f;
    /** Forward offset of the muzzle from the turret's center (the cannon barrel sits forward). */
    private static final double MUZZLE_FORWARD = 0.6;
    /** Ticks between searches for a new hostile. */
    private static final int SEARCH_TICKS = 10;

    /** Ticks of wind-up between acquiring a target and the first shot. */
    private static final int AIM_TICKS = 4;
    /** Ticks between periodic shot-interval refreshes against live weapon speed. */
    private static final int RATE_REFRESH_TICKS = 100;
    /** Line-of-sight checks per search, nearest first. */
    private static final int MAX_SIGHT_CHECKS = 4;

    /** Entity event: client visual for a shot. */
    private static final byte EVENT_SHOT = 101;

    /** Client-synced target id (-1 = none), driving the swivel. */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.m_135353_(MachitexchTurretEntity.class, EntityDataSerializers.f_135028_);
    /** Flight arc launch velocity + total flight ticks, packed so the deploy lands flush. */
    private static final EntityDataAccessor<Vector3f> DATA_FLIGHT_VELOCITY =
            SynchedEntityData.m_135353_(MachitexchTurretEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Flight time in ticks, stored as a float; the landing tick, planted age, flight offset and
     * render box all derive from it.
     */
    private static final EntityDataAccessor<Float> DATA_FLIGHT_TICKS =
            SynchedEntityData.m_135353_(MachitexchTurretEntity.class, EntityDataSerializers.f_135029_);

    /** Placed turrets by owner uuid, oldest first (cap enforcement). */
    private static final Map<UUID, ArrayDeque<MachitexchTurretEntity>> ACTIVE = new HashMap<>();
    /** Owner uuid -> the mob the player last damaged: the turrets' preferred target. Dropped
     *  once that mob is dead or removed. */
    private static final Map<UUID, LivingEntity> OWNER_TARGET = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Live reference to the casting player, set only by deploy; a turret created any other way has
     * none, so ownerPresent fails and it folds on its first server tick.
     */
    private ServerPlayer owner;
    /**
     * Owner uuid: the key into ACTIVE and OWNER_TARGET, and the fallback identity check in
     * canBeHurtBy.
     */
    private java.util.UUID ownerId;
    /** True while this turret is registered in {@link #ACTIVE}, so deregistration happens once. */
    private boolean listedInActive;
    /**
     * Level the spell was cast at, clamped to at least 1 in deploy and handed to each bolt.
     */
    private int spellLevel = 1;

    /**
     * Server-side current target; changed only through setCombatTarget, so the synced id and the
     * aim wind-up stay in step.
     */
    private LivingEntity combatTarget;
    /**
     * Tick count at or after which the next shot may go; pushed forward by the deploy delay, by
     * aim wind-ups and by the shot interval.
     */
    private int nextShotTick;
    /**
     * Tick before which findNearestHostile is not run again, spacing searches SEARCH_TICKS apart.
     */
    private int nextSearchTick;
    /**
     * Ticks between shots; stays 20 until refreshShotInterval replaces it from the owner's attack
     * rate.
     */
    private int shotIntervalTicks = 20;
    /**
     * Tick until which the owner's preferred target is skipped after it was found out of sight.
     */
    private int ignorePreferredUntil;

    /**
     * Marks the in-hand copy made by createHeldDisplay: it is never deployed and has no flight
     * offset.
     */
    private boolean heldDisplay;

    // ---- Client-side --------------------------------------------------------------------
    private boolean aimStarted;
    /**
     * Current and previous-tick barrel yaw in degrees; the pair, like the pitch pair below, lets
     * the renderer interpolate between ticks.
     */
    private float aimYaw;
    private float aimYawO;
    private float aimPitch;
    private float aimPitchO;
    /**
     * Starting at -100 means a fresh turret already reads over 100 ticks since a shot, well past
     * RECOIL_TICKS, so it never appears in the firing pose at spawn.
     */
    private int lastShotTick = -100;

    public MachitexchTurretEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    /**
     * Base attribute values; the first entry, 20.0, is the maximum health that applyStats later
     * replaces for each turret.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    /** Plants a turret under the crosshair, folding the oldest ones over the cap. */
    public static void deploy(ServerPlayer player, MachitexchTurretSpellDefinition def, int spellLevel) {
        Level level = player.m_9236_();
        // The landing spot falls back in order: ground under the crosshair within the spell's
        // projectile range, then ground below a point half a block above the player, then the
        // player's own position, so a spot is always found.
        Vec3 ground = RunicTrapEntity.groundUnderCrosshair(player, def.getProjectileRange(spellLevel));
        if (ground == null) {
            ground = RunicTrapEntity.groundUnder(level, player.m_20182_().m_82520_(0.0, 0.5, 0.0), player);
        }
        if (ground == null) {
            ground = player.m_20182_();
        }

        ArrayDeque<MachitexchTurretEntity> fleet = ACTIVE.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
        // Drops entries whose m_213877_ check is true, the same check fold uses to skip turrets
        // already gone, so only standing turrets count toward the cap.
        fleet.removeIf(Entity::m_213877_);
        // Folds the oldest first until a slot is free: with a cap of 3 and three standing turrets,
        // one is polled and folded, leaving 2, and the new turret brings the count back to 3.
        while (fleet.size() >= def.getMaxActiveTurrets(spellLevel)) {
            MachitexchTurretEntity oldest = fleet.pollFirst();
            if (oldest != null) {
                oldest.fold();
            }
        }

        MachitexchTurretEntity turret = new MachitexchTurretEntity(ModEntities.MACHITEXCH_TURRET.get(), level);
        // The turret faces where the player looks, and the four rotation fields below get the same
        // yaw so it shows no turn on its first frames.
        float spawnYaw = player.m_146908_();
        turret.m_7678_(ground.f_82479_, ground.f_82480_, ground.f_82481_, spawnYaw, 0.0F);
        turret.f_20883_ = spawnYaw;
        turret.f_20884_ = spawnYaw;
        turret.f_20885_ = spawnYaw;
        turret.f_20886_ = spawnYaw;

        Vec3 from = SpellProjectileLauncher.rightHandPoint(player);
        // The horizontal distance from the right hand to the landing spot sets the arc height.
        // arcFlight returns the velocity in vel[0..2] and the flight time in ticks in vel[3], and
        // both are synced for clients.
        double horizontal = Math.sqrt((ground.f_82479_ - from.f_82479_) * (ground.f_82479_ - from.f_82479_)
                + (ground.f_82481_ - from.f_82481_) * (ground.f_82481_ - from.f_82481_));
        double[] vel = SpellProjectileLauncher.arcFlight(from, ground, def.getThrowArcHeight(horizontal));
        turret.f_19804_.m_135381_(DATA_FLIGHT_VELOCITY, new Vector3f((float) vel[0], (float) vel[1], (float) vel[2]));
        turret.f_19804_.m_135381_(DATA_FLIGHT_TICKS, (float) vel[3]);

        turret.owner = player;
        turret.ownerId = player.m_20148_();
        turret.spellLevel = Math.max(1, spellLevel);
        LevelingBridge.markAsSummon(turret, player.m_20148_());
        turret.applyStats(player, def);
        // Needs owner to be set above, because the cadence is read from the owner's attack rate.
        turret.refreshShotInterval(def);
        // No shot comes before the turret has landed and unfolded: a flight time of 7.3 ticks
        // gives landing tick 8, so the first shot waits until tick 20.
        turret.nextShotTick = turret.getLandingTick() + DEPLOY_TICKS;

        // ACTIVE is looked up again instead of reusing fleet. Folding can lead to
        // onRemovedFromWorld, which deletes the owner's entry once its deque is empty, so fleet
        // may no longer be the mapped deque.
        ACTIVE.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>()).addLast(turret);
        // Set before spawning; a turret whose flag is false folds itself on its next server tick.
        turret.listedInActive = true;
        level.m_7967_(turret);
    }

    private void applyStats(ServerPlayer player, MachitexchTurretSpellDefinition def) {
        LevelingBridge.applySummonStatsFromOwner(this, player, def.getTurretStatsFraction());
        // Maximum health is the owner's maximum times the spell's health fraction, never below 1;
        // an owner at 40 with a fraction of 0.5 gives 20. Health is then set to that maximum so
        // the turret starts full.
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(Math.max(1.0, player.m_21233_() * def.getTurretHealthFraction()));
        }
        this.m_21153_(this.m_21233_());
    }

    private void refreshShotInterval(MachitexchTurretSpellDefinition def) {
        // Fire on the owner's attack cadence; fall back to the standalone interval.
        double rate = LevelingBridge.getAttacksPerSecond(owner);
        // The interval is 20 ticks divided by attacks per second, rounded: 1.6 attacks per second
        // gives 12.5, which rounds to 13 ticks. A rate of zero or less uses the standalone
        // interval, and the result never drops below the spell's minimum.
        int cadence = rate > 0 ? (int) Math.round(20.0 / rate) : def.getStandaloneShotIntervalTicks();
        this.shotIntervalTicks = Math.max(def.getMinShotIntervalTicks(), cadence);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The defaults are target id -1 for none and a zero flight, so an entity without flight
        // data, such as the held display, counts as landed at tick 0.
        this.f_19804_.m_135372_(DATA_TARGET_ID, -1);
        this.f_19804_.m_135372_(DATA_FLIGHT_VELOCITY, new Vector3f());
        this.f_19804_.m_135372_(DATA_FLIGHT_TICKS, 0f);
    }

    // ---- Deploy / held display ----------------------------------------------------------

    /** Tick the thrown turret lands (flight time rounded up). */
    public int getLandingTick() {
        // Rounds the float flight time up so the landing tick never comes before the arc ends; 7.3
        // becomes 8.
        return (int) Math.ceil(this.f_19804_.m_135370_(DATA_FLIGHT_TICKS));
    }

    /** Ticks since landing, fractional for render (negative while in flight). */
    public float getPlantedAge(float partialTick) {
        // Flight time 7.5 at tick 5 with partial tick 0.5 gives -2.0; at tick 10 the same flight
        // gives 2.5.
        return this.f_19797_ + partialTick - this.f_19804_.m_135370_(DATA_FLIGHT_TICKS);
    }

    public float getFlightTicks() {
        return this.f_19804_.m_135370_(DATA_FLIGHT_TICKS);
    }

    /** Offset from the landing spot to the turret along the throw arc at a fractional age.
     *  Null once landed, and for the held display. */
    public Vec3 getFlightOffset(float partialTick) {
        // With launch velocity v and gravity 0.06 per tick squared, the position from the throw
        // point is v·age − 0.03·age². Subtracting its value at the landing time gives v·(age −
        // landing) − 0.03·(age² − landing²), which is zero at landing. For landing 10 and age 5
        // the vertical offset is −5·v.y + 2.25.
        float landing = this.f_19804_.m_135370_(DATA_FLIGHT_TICKS);
        float age = this.f_19797_ + partialTick;
        if (heldDisplay || age >= landing) {
            return null;
        }
        Vector3f v = this.f_19804_.m_135370_(DATA_FLIGHT_VELOCITY);
        double t = age - landing;
        double gravity = 0.06;
        return new Vec3(v.x() * t, v.y() * t - 0.5 * gravity * ((double) age * age - landing * (double) landing),
                v.z() * t);
    }

    /** True once fully landed and unfolded. */
    public boolean isDeployed() {
        // Landing tick 8 plus DEPLOY_TICKS 12 makes the turret deployed from tick 20 on; the held
        // display is never deployed.
        return !heldDisplay && this.f_19797_ >= getLandingTick() + DEPLOY_TICKS;
    }

    public boolean isHeldDisplay() {
        return heldDisplay;
    }

    /** The held-item version, rendered in the hand during the throw animation. */
    public static MachitexchTurretEntity createHeldDisplay(Level level) {
        // Not spawned and not added to ACTIVE, and it has no owner; it exists only to be rendered.
        MachitexchTurretEntity turret = new MachitexchTurretEntity(ModEntities.MACHITEXCH_TURRET.get(), level);
        turret.heldDisplay = true;
        return turret;
    }

    // ---- Tick ---------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Body and head rotations are pinned to the entity yaw every tick, and horizontal motion
        // is zeroed while vertical velocity is kept, so the base never turns or slides. Barrel aim
        // lives only in the client aim fields.
        this.f_20883_ = this.f_20884_ = this.m_146908_();
        this.f_20885_ = this.f_20886_ = this.m_146908_();
        Vec3 m = this.m_20184_();
        if (m.f_82479_ != 0 || m.f_82481_ != 0) {
            this.m_20334_(0.0, m.f_82480_, 0.0);
        }

        // Clients only update aim and particles; all targeting, lifetime and firing below runs on
        // the server.
        if (this.m_9236_().m_5776_()) {
            clientTick();
            return;
        }
        if (this.m_21224_()) {
            return;
        }

        MachitexchTurretSpellDefinition def = MachitexchTurretSpellDefinition.INSTANCE;
        int lifetime = def.getTurretLifetimeTicks();
        // Folds when the turret is no longer listed in ACTIVE, when ownerPresent fails, or once a
        // positive lifetime has run out, counted from landing; a lifetime of 0 or less means no
        // time limit.
        if (!listedInActive || !ownerPresent()
                || (lifetime > 0 && this.f_19797_ >= getLandingTick() + lifetime)) {
            fold();
            return;
        }
        // Squared distances avoid a square root, so a fold distance of 32 is compared against
        // 1024.
        double dist2 = owner.m_20280_(this);
        double tether = def.getTurretFoldDistance();
        if (dist2 > tether * tether) {
            fold();
            return;
        }

        int landing = getLandingTick();
        // Two one-off sounds play, at the landing tick and three ticks later; the equality tests
        // fire once each because the tick count passes each value only once.
        if (this.f_19797_ == landing) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11669_, SoundSource.PLAYERS, 0.35f, 1.8f);
        } else if (this.f_19797_ == landing + 3) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12312_, SoundSource.PLAYERS, 0.5f, 1.5f);
        }
        if (!isDeployed()) {
            return;
        }

        // Beyond the sleep distance the turret stays placed but drops its target and holds fire,
        // unlike the fold distance above, which removes it.
        double sleepDist = def.getTurretSleepDistance();
        if (dist2 > sleepDist * sleepDist) {
            setCombatTarget(null);
            return;
        }

        // Re-reads the owner's attack rate every 100 ticks so changes to it reach the turret's
        // cadence.
        if (this.f_19797_ % RATE_REFRESH_TICKS == 0) {
            refreshShotInterval(def);
        }
        tickCombat(def);
    }

    private void tickCombat(MachitexchTurretSpellDefinition def) {
        // A stale current target is dropped first. The preferred target may then override it, a
        // search fills an empty slot, and only after that is the shot timing checked.
        double range = def.getTurretRange();
        LivingEntity target = combatTarget;
        if (target != null && !isValidTarget(target, range)) {
            target = null;
        }
        // The mob the owner last hit takes priority, unless it was recently out of sight.
        LivingEntity preferred = OWNER_TARGET.get(ownerId);
        if (preferred != null) {
            if (preferred.m_6084_() && !preferred.m_213877_()) {
                // Switches to the preferred mob only if it is a different entity, its out-of-sight
                // suspension is over, and it passes the same validity checks as any other target.
                if (preferred != target && this.f_19797_ >= ignorePreferredUntil
                        && isValidTarget(preferred, range)) {
                    target = preferred;
                }
            } else {
                // The two-argument remove deletes the entry only if it still maps to this dead
                // mob, so a newer victim recorded in the meantime is kept.
                OWNER_TARGET.remove(ownerId, preferred);
            }
        }
        // Searches only when nothing is targeted, and at most every SEARCH_TICKS, which keeps the
        // entity query and sight checks off most ticks.
        if (target == null && this.f_19797_ >= nextSearchTick) {
            nextSearchTick = this.f_19797_ + SEARCH_TICKS;
            target = findNearestHostile(range);
        }
        setCombatTarget(target);

        if (target == null || this.f_19797_ < nextShotTick) {
            return;
        }
        // A target that cannot be seen is never shot. A preferred target is suspended for 20 ticks
        // so the turret doesn't flip back to it every tick, the nearest visible hostile is chosen
        // instead, and the next shot waits AIM_TICKS.
        if (!this.m_142582_(target)) {
            if (target == preferred) {
                ignorePreferredUntil = this.f_19797_ + 20;
            }
            setCombatTarget(findNearestHostile(range));
            nextShotTick = this.f_19797_ + AIM_TICKS;
            return;
        }
        fire(target, def);
        // After a shot the timer uses the full interval; a shot at tick 40 with a 13-tick interval
        // allows the next at tick 53.
        nextShotTick = this.f_19797_ + shotIntervalTicks;
    }

    private void setCombatTarget(LivingEntity target) {
        // Setting the same target again returns early, so the wind-up below is not pushed back
        // every tick.
        if (target == this.combatTarget) {
            return;
        }
        this.combatTarget = target;
        this.f_19804_.m_135381_(DATA_TARGET_ID, target == null ? -1 : target.m_19879_());
        if (target != null) {
            // A new target costs at least AIM_TICKS of wind-up, and Math.max keeps any later
            // pending time, so switching targets never shortens the wait.
            this.nextShotTick = Math.max(this.nextShotTick, this.f_19797_ + AIM_TICKS);
        }
    }

    private boolean isValidTarget(LivingEntity e, double range) {
        // Rejects missing, dead or removed entities, the turret itself, the owner, entities in
        // another level and those whose m_5833_ check is true.
        if (e == null || !e.m_6084_() || e.m_213877_() || e == this || e == owner
                || e.m_9236_() != this.m_9236_() || e.m_5833_()) {
            return false;
        }
        // The range test uses squared distance, so a range of 16 admits squared distances up to
        // 256.
        if (e.m_20280_(this) > range * range) {
            return false;
        }
        if (!SpellCastManager.canAffect(owner, e)) {
            return false;
        }
        // Non-players pass here. A player passes only if their m_7500_ check is false and the
        // owner's m_7099_ check against them is true, which also requires an owner.
        return !(e instanceof Player p) || (!p.m_7500_() && owner != null && owner.m_7099_(p));
    }

    /** A hostile the turret may shoot: living, in-range, valid by ownership/friendly-fire rules,
     *  and not another player's summon. */
    private boolean isHostileCandidate(LivingEntity e, double range) {
        // Players are excluded outright, so a search never picks one; a player can become the
        // target only as the owner's preferred target, which goes through isValidTarget alone.
        if (e instanceof Player || !isValidTarget(e, range)) {
            return false;
        }
        // An entity counts as hostile when it implements Enemy or its type's category is MONSTER,
        // and is still refused when a player owns it.
        boolean hostile = e instanceof Enemy || e.m_6095_().m_20674_() == MobCategory.MONSTER;
        return hostile && !SpellProgressionManager.isOwnedByAPlayer(e);
    }

    /** Nearest valid hostile, gated by a sight check (capped) so turrets never shoot through walls. */
    private LivingEntity findNearestHostile(double range) {
        // The search box grows by range horizontally but by at most 6 blocks vertically, so a
        // range of 16 gives margins of 16, 6 and 16.
        AABB box = this.m_20191_().m_82377_(range, Math.min(range, 6.0), range);
        List<LivingEntity> nearby = this.m_9236_().m_6443_(LivingEntity.class, box,
                e -> isHostileCandidate(e, range));
        if (nearby.isEmpty()) {
            return null;
        }
        // Candidates are sorted nearest first by squared distance, and only the first
        // MAX_SIGHT_CHECKS get a sight check. If the four nearest are all hidden, the method
        // returns null even when a farther one is visible.
        nearby.sort(Comparator.comparingDouble(e -> e.m_20280_(this)));
        int checks = 0;
        for (LivingEntity e : nearby) {
            if (this.m_142582_(e)) {
                return e;
            }
            if (++checks >= MAX_SIGHT_CHECKS) {
                break;
            }
        }
        return null;
    }

    // ---- Shooting -----------------------------------------------------------------------

    private void fire(LivingEntity target, MachitexchTurretSpellDefinition def) {
        // Aim runs from the muzzle height above the origin to the center of the target's bounding
        // box. A squared length below 1e-6 cannot be normalized reliably, so no shot is fired.
        Vec3 muzzle = this.m_20182_().m_82520_(0.0, MUZZLE_HEIGHT, 0.0);
        Vec3 dir = target.m_20191_().m_82399_().m_82546_(muzzle);
        if (dir.m_82556_() < 1.0E-6) {
            return;
        }
        dir = dir.m_82541_();
        // Spawn past the solid body so the bolt doesn't collide with the turret itself.
        Vec3 spawn = muzzle.m_82549_(dir.m_82490_(MUZZLE_FORWARD));

        MachitexchTurretBoltProjectile bolt =
                new MachitexchTurretBoltProjectile(this.m_9236_(), owner, this, spellLevel);
        bolt.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, (float) def.getBoltSpeed(), 0f);
        bolt.lockOn(target);
        // Expire around the turret's fire range, with a small margin.
        bolt.setRange(spawn, def.getTurretRange() + 4.0);
        this.m_9236_().m_7967_(bolt);

        // EVENT_SHOT makes clients run m_7822_, which draws the muzzle flash from their own aim
        // angles.
        this.m_9236_().m_7605_(this, EVENT_SHOT);
        this.m_9236_().m_6263_(null, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                SoundEvents.f_11798_, SoundSource.PLAYERS, 0.4f, 1.8f);
        this.m_9236_().m_6263_(null, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    /** Pulls a struck mob's aggro onto this turret when the turret is closer than the mob's
     *  current target. Bosses and taunted mobs are left alone. */
    void pullAggro(LivingEntity victim) {
        if (this.m_213877_() || this.m_21224_()) {
            return;
        }
        if (!(victim instanceof Mob mob) || !mob.m_6084_()) {
            return;
        }
        if (!MachitexchTurretSpellDefinition.INSTANCE.pullsAggro()
                || LevelingBridge.isBoss(mob)) {
            return;
        }
        // An active taunt takes priority.
        if (LevelingBridge.isTaunted(mob)) {
            return;
        }
        LivingEntity current = mob.m_5448_();
        // The turret takes over when the mob has no target, already targets the turret, has a dead
        // target, or is nearer the turret by squared distance. Otherwise the mob's current target
        // is kept and passed to m_6703_.
        boolean engagedFirst = current == null || current == this || !current.m_6084_()
                || mob.m_20280_(this) < mob.m_20280_(current);
        if (engagedFirst) {
            if (current != this) {
                mob.m_6710_(this);
            }
            mob.m_6703_(this);
        } else {
            mob.m_6703_(current);
        }
    }

    // ---- Lifecycle ----------------------------------------------------------------------

    private boolean ownerPresent() {
        // False whenever deploy never set an owner, so an ownerless turret folds on its next
        // server tick.
        return owner != null && owner.m_6084_() && !owner.m_213877_() && !owner.m_5833_()
                && owner.m_9236_() == this.m_9236_();
    }

    /** Retracts the turret: fold-up puff + sound, then removal (the registry forgets it
     *  via {@link #onRemovedFromWorld}). */
    public void fold() {
        // A turret already removed returns at once, so repeated fold calls from the cap loop, the
        // tick checks or foldAllOf play the effects only once.
        if (this.m_213877_()) {
            return;
        }
        // Particles and sound are only produced on a server level, but removal below happens
        // either way.
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123796_,
                    this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(), 8, 0.25, 0.25, 0.25, 0.02);
            sl.m_8767_(MachitexchTurretSpellDefinition.MANA_VIOLET,
                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 10, 0.2, 0.2, 0.2, 0.02);
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12311_, SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        this.m_146870_();
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // The flag is cleared on both sides, but only the server edits the static maps below.
        listedInActive = false;
        if (this.m_9236_().m_5776_() || ownerId == null) {
            return;
        }
        ArrayDeque<MachitexchTurretEntity> fleet = ACTIVE.get(ownerId);
        if (fleet == null) {
            return;
        }
        fleet.remove(this);
        // When the owner's last turret goes, both the fleet and the preferred target are
        // forgotten, so OWNER_TARGET never keeps a mob for a player without turrets.
        if (fleet.isEmpty()) {
            ACTIVE.remove(ownerId);
            OWNER_TARGET.remove(ownerId);
        }
    }

    /** Watches the owner's damage to record the preferred target the turrets engage. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // LOWEST priority means this runs after other handlers of the event. It exits early when
        // no turrets exist anywhere, or on the client.
        if (ACTIVE.isEmpty() || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Only damage whose source entity is a server player is recorded.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        // Turret bolts must not become the new focus: the turrets follow the owner's own strikes.
        if (event.getSource().m_7640_() instanceof MachitexchTurretBoltProjectile
                || event.getEntity() instanceof MachitexchTurretEntity
                || !ACTIVE.containsKey(player.m_20148_())) {
            return;
        }
        // The latest victim replaces the previous one; tickCombat drops it later once it is dead
        // or removed.
        OWNER_TARGET.put(player.m_20148_(), event.getEntity());
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Registers the turret type with LevelingBridge before the server starts.
        LevelingBridge.registerStatCarrierType(ModEntities.MACHITEXCH_TURRET.get());
    }

    /** Folds every turret the player owns. */
    private static void foldAllOf(Player player) {
        if (ACTIVE.isEmpty() || player.m_9236_().m_5776_()) {
            return;
        }
        ArrayDeque<MachitexchTurretEntity> fleet = ACTIVE.get(player.m_20148_());
        if (fleet == null || fleet.isEmpty()) {
            return;
        }
        // Iterates over a copy, because each fold can lead to onRemovedFromWorld removing that
        // turret from this same deque.
        for (MachitexchTurretEntity t : new ArrayList<>(fleet)) {
            t.fold();
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        foldAllOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // No turret outlives its caster's session.
        foldAllOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn in the same dimension doesn't fire ChangedDimension: fold the fleet here too.
        foldAllOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a server, so both are emptied when it stops and a later server
        // in the same process starts with none.
        ACTIVE.clear();
        OWNER_TARGET.clear();
    }

    // ---- Resilience ----------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerability-bypassing damage always applies. Otherwise only a deployed turret
        // can be hurt, and only by attackers the owner's friendly-fire rules allow.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (!isDeployed()) {
            return false; // in flight / unfolding is untargetable
        }
        Entity attacker = source.m_7639_();
        // Damage with no attacker entity is refused, so only the tag-bypassing branch above can
        // hurt a turret without one.
        if (attacker != null && canBeHurtBy(attacker)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    /** Whether an attacker may damage this turret: never the owner, and otherwise only those
     *  the owner could affect; player-owned summons never. */
    private boolean canBeHurtBy(Entity attacker) {
        if (attacker == this || attacker == owner) {
            return false;
        }
        // The owner is also matched by uuid.
        if (ownerId != null && attacker.m_20148_().equals(ownerId)) {
            return false;
        }
        // Attackers the owner's rules forbid affecting cannot hurt the turret; a turret without an
        // owner skips this check.
        if (owner != null && !SpellCastManager.canAffect(owner, attacker)) {
            return false;
        }
        if (attacker instanceof Player ap) {
            // A player attacker needs a false m_5833_ check and a true owner m_7099_ check. Other
            // living attackers are refused when a player owns them, and non-living attackers pass.
            return !ap.m_5833_() && owner != null && owner.m_7099_(ap);
        }
        return !(attacker instanceof LivingEntity le) || !SpellProgressionManager.isOwnedByAPlayer(le);
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Death burst: violet mana + brass shards.
        if (this.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(MachitexchTurretSpellDefinition.MANA_VIOLET, this.m_20185_(), this.m_20186_() + 1.0,
                    this.m_20189_(), 18, 0.25, 0.3, 0.25, 0.08);
            sl.m_8767_(MachitexchTurretSpellDefinition.BRASS, this.m_20185_(), this.m_20186_() + 0.6,
                    this.m_20189_(), 10, 0.3, 0.2, 0.3, 0.06);
            sl.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_144050_, SoundSource.PLAYERS, 1f, 1.2f);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- Misc overrides -------------------------------------------------------------------

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    // ---- Sounds (quiet, mechanical) --------------------------------------------------------

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12058_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }

    @Override
    protected float m_6121_() {
        return 0.6f;
    }

    @Override
    public float m_6100_() {
        // The pitch varies upward from 1.6 by up to 0.2 times the random draw.
        return 1.6f + this.f_19796_.m_188501_() * 0.2f;
    }

    // ---- Eyes ------------------------------------------------------------------------------

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Returns MUZZLE_HEIGHT for every pose and size, so the eye height always matches the
        // muzzle constant used in fire.
        return MUZZLE_HEIGHT;
    }

    // ---- Client aim + shot visuals ---------------------------------------------------------

    /** Swivels the barrel toward the synced target, rate-limited; idles back to level. */
    private void clientTick() {
        // The first client tick starts the barrel at the entity yaw instead of 0, so it does not
        // spin into place.
        if (!aimStarted) {
            aimStarted = true;
            aimYaw = aimYawO = this.m_146908_();
        }
        // Previous values are saved before the update, giving the renderer a pair to interpolate
        // between.
        aimYawO = aimYaw;
        aimPitchO = aimPitch;
        Entity target = this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_TARGET_ID));
        if (target != null && isDeployed()) {
            Vec3 to = target.m_20191_().m_82399_()
                    .m_82492_(this.m_20185_(), this.m_20186_() + MUZZLE_HEIGHT, this.m_20189_());
            double horizontal = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
            // The target direction is measured from the muzzle, and 57.2957763671875 converts
            // radians to degrees. Each tick the yaw moves at most 25 degrees and the pitch at most
            // 15, so a 100-degree turn takes four ticks.
            float wantedYaw = (float) (Mth.m_14136_(to.f_82481_, to.f_82479_) * 57.2957763671875) - 90.0f;
            float wantedPitch = (float) -(Mth.m_14136_(to.f_82480_, horizontal) * 57.2957763671875);
            aimYaw += Mth.m_14036_(Mth.m_14177_(wantedYaw - aimYaw), -25.0f, 25.0f);
            aimPitch += Mth.m_14036_(wantedPitch - aimPitch, -15.0f, 15.0f);
        } else {
            // With no target, or before deployment, the pitch eases back to level by at most 3
            // degrees per tick while the yaw stays where it was.
            aimPitch += Mth.m_14036_(-aimPitch, -3.0f, 3.0f);
        }
        // About one tick in twelve spawns a lilac mote above a deployed, living turret.
        if (isDeployed() && !this.m_21224_() && this.f_19796_.m_188503_(12) == 0) {
            this.m_9236_().m_7106_(MachitexchTurretSpellDefinition.MANA_LILAC,
                    this.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * 0.3, this.m_20186_() + 1.1,
                    this.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * 0.3, 0.0, 0.02, 0.0);
        }
    }

    @Override
    public void m_7822_(byte id) {
        if (id != EVENT_SHOT) {
            super.m_7822_(id);
            return;
        }
        // Records the shot tick for getTicksSinceShot, then converts the aim angles to radians
        // with 0.017453292 and places the flash MUZZLE_FORWARD along the resulting barrel
        // direction.
        lastShotTick = this.f_19797_;
        // Muzzle flash along the current barrel direction.
        float yaw = aimYaw * 0.017453292f;
        float pitch = aimPitch * 0.017453292f;
        double dx = -Mth.m_14031_(yaw) * Mth.m_14089_(pitch);
        double dy = -Mth.m_14031_(pitch);
        double dz = Mth.m_14089_(yaw) * Mth.m_14089_(pitch);
        double mx = this.m_20185_() + dx * MUZZLE_FORWARD;
        double my = this.m_20186_() + MUZZLE_HEIGHT + dy * MUZZLE_FORWARD;
        double mz = this.m_20189_() + dz * MUZZLE_FORWARD;
        // Four particles alternate violet and lilac and drift along the barrel with a small random
        // sideways spread.
        for (int i = 0; i < 4; i++) {
            this.m_9236_().m_7106_(i % 2 == 0 ? MachitexchTurretSpellDefinition.MANA_VIOLET
                            : MachitexchTurretSpellDefinition.MANA_LILAC, mx, my, mz,
                    dx * 0.08 + (this.f_19796_.m_188500_() - 0.5) * 0.04, dy * 0.08 + 0.02,
                    dz * 0.08 + (this.f_19796_.m_188500_() - 0.5) * 0.04);
        }
        this.m_9236_().m_7106_(ParticleTypes.f_123762_, mx, my, mz, dx * 0.02, 0.02, dz * 0.02);
    }

    public float getAimYawRelative(float partialTicks) {
        // Interpolates the aim yaw by the partial tick and subtracts the body yaw, giving the
        // renderer the barrel's turn relative to the base.
        float y = Mth.m_14189_(partialTicks, this.aimYawO, this.aimYaw) - this.m_146908_();
        return Mth.m_14177_(y);
    }

    public float getAimPitch(float partialTicks) {
        return Mth.m_14179_(partialTicks, this.aimPitchO, this.aimPitch);
    }

    public float getTicksSinceShot(float partialTicks) {
        return this.f_19797_ + partialTicks - lastShotTick;
    }

    // ---- GeckoLib ------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No controllers: poses are driven by the renderer.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public AABB m_6921_() {
        // Spans the whole flight: the visual can leave the hitbox during the throw arc.
        return this.f_19797_ < getLandingTick()
                ? this.m_20191_().m_82377_(10.0, 6.0, 10.0)
                : this.m_20191_().m_82377_(0.5, 0.5, 0.5);
    }
}
