/*
 * Spins a damaging ring around its caster for a fixed spin time, then retracts it and removes
 * itself. The static start method spawns the whip at the caster, records it in a per-caster map
 * (and in a ward map when the milestone applies) and slows the caster. Each server update moves
 * the whip to the caster, strikes targets inside the ring on hit-interval ticks and, if warded,
 * stops incoming projectiles. The static deploy, spinAngle, precession and ringPoint functions are
 * shared geometry used by the client particles here and by the renderer. The map entries and the
 * slow are undone when the spin ends and again when the entity leaves the world, and the ward map
 * also backs the damage-cancel listener and the blocksSpellDamage and wardStops queries.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.WhirlwindWhipSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whirlwind Whip ring. The whip uncoils from the adventurer's hand and whirls
 * around them at {@link #RING_HEIGHT} for the spell's spin duration, striking
 * every valid target in the ring on each hit interval. It follows the
 * adventurer and is removed once they die, leave or change level.
 *
 * <ul>
 *   <li>Strikes go through {@code LevelingBridge} when it is loaded and are
 *       reported to {@code SpellProgressionManager}.</li>
 *   <li>{@code "ward"} milestone: while the whip spins, incoming projectiles
 *       are destroyed, projectile damage to the adventurer is cancelled and
 *       {@link #wardStops} reports hostile effects reaching the ring.</li>
 *   <li>{@code "reflect"} milestone: deflected projectiles are sent back at
 *       their shooters.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class WhirlwindWhipEntity extends Entity {

    /** Ticks the whip takes to uncoil into the ring. */
    public static final int DEPLOY_TICKS = 4;
    /** Ticks the whip takes to retract back into the adventurer's hand. */
    public static final int RETRACT_TICKS = 6;

    /**
     * spinAngle multiplies age by this, so the ring completes a full turn every 8 ticks.
     */
    private static final double RADIANS_PER_TICK = 0.7853981633974483;
    /**
     * At 0.15 rad per tick the tilt phase takes about 42 ticks (2π / 0.15) to go round once.
     */
    private static final double PRECESSION_PER_TICK = 0.15;
    /**
     * Ring height above the caster's feet, in blocks. ringPoint caps the tilt lift at this minus
     * 0.15, so the ring stays at least 0.15 above the feet.
     */
    private static final double RING_HEIGHT = 1.3;
    /**
     * Tilt in radians. sin(0.6) ≈ 0.565, so a radius-4 ring would swing ±2.26 blocks but is capped
     * at ±1.15.
     */
    private static final double TILT = 0.6;

    /** Fixed UUID the slow modifier is managed under, so recasts replace it. */
    private static final java.util.UUID SLOW_UUID =
            java.util.UUID.fromString("c4a1e7d2-3f58-4b96-8e0a-71d5b2c9f6e3");
    /**
     * Only SLOW_UUID is used to replace or remove the modifier; the name goes along with it.
     */
    private static final String SLOW_NAME = "aylelrpgspells_whirlwind_slow";

    /**
     * Dust emitted at the ring's leading point by clientTipParticles.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.82f, 0.45f), 0.9f);

    /**
     * Caster's entity id, synced because the server-only owner field is never set on the client;
     * -1 until start writes it.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(WhirlwindWhipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Spin length in ticks; drives the server lifetime and the client deploy, particle and render
     * timing alike.
     */
    private static final EntityDataAccessor<Integer> DATA_SPIN_TICKS =
            SynchedEntityData.m_135353_(WhirlwindWhipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Radius the client draws with; the server's strikes and ward read the spell's splash radius
     * directly.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(WhirlwindWhipEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Read on the server each spin tick to decide whether projectiles are stopped.
     */
    private static final EntityDataAccessor<Boolean> DATA_WARD =
            SynchedEntityData.m_135353_(WhirlwindWhipEntity.class, EntityDataSerializers.f_135035_);

    /** At most one live whip per adventurer. */
    private static final java.util.Map<java.util.UUID, WhirlwindWhipEntity> ACTIVE =
            new java.util.HashMap<>();
    /** Whips whose ward is active; an entry is dropped once its spin ends. */
    private static final java.util.Map<java.util.UUID, WhirlwindWhipEntity> WARDED =
            new java.util.HashMap<>();

    /**
     * Set only by start; a whip without it fails ownerPresent and removes itself on its first
     * server update.
     */
    private ServerPlayer owner;
    /**
     * Key into ACTIVE and WARDED; while null, onRemovedFromWorld unregisters nothing.
     */
    private java.util.UUID ownerId;
    /**
     * Drives damage and milestone checks; start clamps it to at least 1.
     */
    private int spellLevel = 1;
    /**
     * Cleared by endSpin so the end-of-spin cleanup runs once, although updates continue through
     * the retract window.
     */
    private boolean spinning = true;
    /**
     * Game time of the last ward feedback; the -1 start makes the first block always show effects.
     */
    private long lastDeflectTick = -1L;

    // Scratch buffer for ringPoint.
    private final double[] point = new double[3];

    public WhirlwindWhipEntity(EntityType<? extends WhirlwindWhipEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Server-side spawn. Replaces any of the adventurer's existing whip. */
    public static void start(ServerPlayer player, WhirlwindWhipSpellDefinition spell, int spellLevel) {
        // Taking the old whip out of ACTIVE first matters because its later removal only
        // unregisters entries still mapped to itself, so it cannot drop the new whip.
        WhirlwindWhipEntity previous = ACTIVE.remove(player.m_20148_());
        if (previous != null) {
            // Reclaim the old ring from this player only — another adventurer's
            // whip is left untouched.
            previous.m_146870_();
        }

        Level level = player.m_9236_();
        WhirlwindWhipEntity whip = new WhirlwindWhipEntity(ModEntities.WHIRLWIND_WHIP.get(), level);
        whip.owner = player;
        whip.ownerId = player.m_20148_();
        // A level of 0 or less behaves as level 1.
        whip.spellLevel = Math.max(1, spellLevel);
        // Ward is decided once per cast and kept both in the synced flag and in WARDED.
        boolean ward = spell.hasMilestone("ward", whip.spellLevel);

        // The client copy never gets owner, so the caster id, spin length, radius and ward flag
        // travel in synced data for particles and rendering.
        whip.f_19804_.m_135381_(DATA_OWNER_ID, player.m_19879_());
        whip.f_19804_.m_135381_(DATA_SPIN_TICKS, spell.getSpinDurationTicks());
        whip.f_19804_.m_135381_(DATA_RADIUS, (float) spell.getSplashRadius());
        whip.f_19804_.m_135381_(DATA_WARD, ward);
        whip.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        level.m_7967_(whip);

        // Registered only after spawning; WARDED gets an entry only for warded casts.
        ACTIVE.put(whip.ownerId, whip);
        if (ward) {
            WARDED.put(whip.ownerId, whip);
        }
        // Undone by endSpin or by removal from the world.
        applySlow(player, spell.getMoveSlowPercent());
    }

    @Override
    protected void m_8097_() {
        // Defaults for any whip not created through start: 40 spin ticks, radius 4, no ward, no
        // caster.
        this.f_19804_.m_135372_(DATA_OWNER_ID, -1);
        this.f_19804_.m_135372_(DATA_SPIN_TICKS, 40);
        this.f_19804_.m_135372_(DATA_RADIUS, 4.0f);
        this.f_19804_.m_135372_(DATA_WARD, false);
    }

    /* synced data */

    public int getOwnerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ID);
    }

    public int getSpinTicks() {
        return this.f_19804_.m_135370_(DATA_SPIN_TICKS);
    }

    public float getRadius() {
        return this.f_19804_.m_135370_(DATA_RADIUS);
    }

    public boolean hasWard() {
        return this.f_19804_.m_135370_(DATA_WARD);
    }

    /**
     * Deploy radius factor in {@code [0,1]}: uncoils over
     * {@link #DEPLOY_TICKS}, holds full, then retracts over
     * {@link #RETRACT_TICKS} once the spin ends. Shared with the renderer.
     */
    public static float deploy(float age, int spinTicks) {
        // With spinTicks 40: age 2 gives 0.5, age 20 gives 1, age 43 gives 1 - 3/6 = 0.5, and age
        // 46 or more gives 0. If spinTicks is under DEPLOY_TICKS, the factor ramps until age 4 and
        // then drops straight to the retract value.
        if (age < DEPLOY_TICKS) {
            return Math.max(0.0f, age / DEPLOY_TICKS);
        }
        if (age < spinTicks) {
            return 1.0f;
        }
        return Math.max(0.0f, 1.0f - (age - spinTicks) / (float) RETRACT_TICKS);
    }

    /** Horizontal spin angle, shared with the renderer. */
    public static double spinAngle(float age) {
        // Linear in age; at age 8 this is 2π, one full turn.
        return age * RADIANS_PER_TICK;
    }

    /** Slow precession of the ring's tilt, shared with the renderer. */
    public static double precession(float age) {
        return age * PRECESSION_PER_TICK;
    }

    /**
     * One ring point: horizontal circle of {@code radius} around
     * {@code (cx, cz)} at {@code footY + RING_HEIGHT}, raised or lowered by a
     * tilt term (capped just below that height, so it stays above the feet)
     * whose phase is {@code phi - precession}, giving the ring 3D depth.
     */
    public static void ringPoint(double cx, double footY, double cz, double radius, double phi,
                                 double precession, double[] out) {
        // Radius 4: sin(0.6)·4 ≈ 2.26 is capped to 1.15, so y ranges from footY + 0.15 to footY +
        // 2.45. x uses sin and z uses cos, so phi 0 lies on +z. The result goes into the caller's
        // buffer, so nothing is allocated per point.
        double lift = Math.min(Math.sin(TILT) * radius, RING_HEIGHT - 0.15) * Math.sin(phi - precession);
        out[0] = cx + Math.sin(phi) * radius;
        out[1] = footY + RING_HEIGHT + lift;
        out[2] = cz + Math.cos(phi) * radius;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client copy only shows particles; all gameplay below is server-only.
        if (this.m_9236_().m_5776_()) {
            clientTipParticles();
            return;
        }

        // A dead, removed, spectating or level-changed caster ends the whip at once, skipping the
        // retract.
        if (!ownerPresent()) {
            this.m_146870_();
            return;
        }

        // Follow the owner.
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());

        WhirlwindWhipSpellDefinition spell = WhirlwindWhipSpellDefinition.INSTANCE;
        // The offset of one keeps this age in step with the renderer's age (tickCount - 1 +
        // partialTick).
        int age = this.f_19797_ - 1;

        if (age < getSpinTicks()) {
            // Strikes fall on ages divisible by the hit interval, which must be positive. Interval
            // 10 with spin 40 strikes at ages 0, 10, 20 and 30.
            if (age % spell.getHitIntervalTicks() == 0) {
                strikeAll(spell);
            }
            // Unlike strikes, projectile stopping runs on every spin tick.
            if (hasWard()) {
                destroyIncomingProjectiles(spell);
            }
        } else if (this.spinning) {
            // The spinning flag makes this run on the first tick past the spin only.
            endSpin();
        }

        // Spin 40 removes the whip at age 46, the tick where deploy has reached 0.
        if (age >= getSpinTicks() + RETRACT_TICKS) {
            this.m_146870_();
        }
    }

    /** End the offensive spin; the ring retracts and ward (if any) winds down. */
    private void endSpin() {
        this.spinning = false;
        // A retracting whip no longer wards.
        WARDED.remove(this.ownerId, this);
        if (this.owner != null) {
            removeSlow(this.owner);
        }
    }

    /** Whirl-sweep: one strike per valid living target within the ring. */
    private void strikeAll(WhirlwindWhipSpellDefinition spell) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        double radius = spell.getSplashRadius();
        // A box around the caster wide by the radius and ±1.5 tall pre-selects candidates; the
        // cylinder test below narrows them.
        net.minecraft.world.phys.AABB zone =
                owner.m_20191_().m_82377_(radius, 1.5, radius);
        for (LivingEntity target : server.m_45976_(LivingEntity.class, zone)) {
            // Never the caster, dead targets or spectators.
            if (target == owner || !target.m_6084_() || target.m_5833_()) {
                continue;
            }
            if (!SpellCastManager.canAffect(owner, target)) {
                continue;
            }
            double dx = target.m_20185_() - owner.m_20185_();
            double dz = target.m_20189_() - owner.m_20189_();
            // Half the target's width is added, so a target whose edge touches the ring is hit:
            // radius 4 and width 1.4 give reach 4.7.
            double horizontalReach = radius + target.m_20205_() * 0.5;
            if (dx * dx + dz * dz > horizontalReach * horizontalReach) {
                continue;
            }
            strike(server, spell, target, dx, dz);
        }

        // One sweep sound per strike tick, with pitch from 0.85 to 1.1, whether or not anything
        // was hit.
        server.m_6263_(null, owner.m_20185_(), owner.m_20186_() + 1.0, owner.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8f, 0.85f + this.f_19796_.m_188501_() * 0.25f);
    }

    private void strike(ServerLevel server, WhirlwindWhipSpellDefinition spell, LivingEntity target,
                        double dx, double dz) {
        boolean hit;
        // With the bridge loaded, damage comes from base, ratio, physical flag and element;
        // otherwise a flat standalone amount is dealt through a damage source built from owner.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, this,
                    spell.getBaseDamage(this.spellLevel),
                    spell.getRatioPercent(this.spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(
                    this.m_269291_().m_269075_(owner),
                    (float) spell.getStandaloneDamage(this.spellLevel));
        }
        // A rejected hit gives no progression, particle or knockback.
        if (!hit) return;

        SpellProgressionManager.onSpellHit(owner, spell, target);

        server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123766_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                1, 0, 0, 0, 0);

        double strength = spell.getKnockbackStrength();
        // Pushes along -dx, -dz, away from the caster. It is skipped within 0.01 blocks of the
        // caster's axis, where there is no usable direction, and the flag is set so the new
        // velocity reaches clients.
        if (strength > 0 && target.m_6084_() && dx * dx + dz * dz > 1.0e-4) {
            target.m_147240_(strength, -dx, -dz);
            target.f_19864_ = true;
        }
    }

    /**
     * Ward: destroy or reflect every projectile closing in on the adventurer.
     * {@link SpellProjectileLauncher.Homing} projectiles are never reflected.
     */
    private void destroyIncomingProjectiles(WhirlwindWhipSpellDefinition spell) {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;

        double radius = spell.getSplashRadius();
        net.minecraft.world.phys.AABB zone = owner.m_20191_()
                .m_82377_(radius + 4.0, radius, radius + 4.0);
        // Incoming direction is judged toward the caster's mid-height.
        double cy = owner.m_20186_() + owner.m_20206_() * 0.5;
        boolean reflect = spell.hasMilestone("reflect", this.spellLevel);

        for (net.minecraft.world.entity.projectile.Projectile projectile
                : server.m_45976_(net.minecraft.world.entity.projectile.Projectile.class, zone)) {
            if (projectile.m_213877_()) {
                continue;
            }
            // Never deflect the adventurer's own projectiles.
            Entity shooter = projectile.m_19749_();
            // The caster's own shots and shots from shooters canAffect excludes pass through;
            // shooterless projectiles are still handled.
            if (shooter == owner || (shooter != null && !SpellCastManager.canAffect(owner, shooter))) {
                continue;
            }

            // Only things actually moving towards the adventurer are stopped.
            net.minecraft.world.phys.Vec3 v = projectile.m_20184_();
            double speedSq = v.m_82556_();
            // Below 0.01 blocks per tick a projectile is treated as at rest and ignored.
            if (speedSq < 1.0e-4) {
                continue;
            }
            double dx = owner.m_20185_() - projectile.m_20185_();
            double dz = owner.m_20189_() - projectile.m_20189_();
            double dy = cy - projectile.m_20186_();
            // A dot product of zero or less means the projectile is moving sideways or away, not
            // toward the caster.
            if (v.f_82479_ * dx + v.f_82480_ * dy + v.f_82481_ * dz <= 0) {
                continue;
            }
            // Within the ring plus what it can cover this tick.
            double horizontalReach = radius + Math.sqrt(speedSq);
            if (dx * dx + dz * dz > horizontalReach * horizontalReach) {
                continue;
            }

            // Without the reflect milestone, null forces the destroy path.
            deflect(server, projectile, reflect ? owner : null);
        }
    }

    private static void deflect(ServerLevel server, net.minecraft.world.entity.projectile.Projectile projectile,
                                ServerPlayer reflector) {
        // The position is read first because the projectile may be discarded or redirected below,
        // yet effects play where it was caught.
        double x = projectile.m_20185_();
        double y = projectile.m_20186_();
        double z = projectile.m_20189_();

        Entity shooter = projectile.m_19749_();
        // Reflecting needs the milestone, a living shooter in the same level and a non-Homing
        // projectile; any other case falls through to destroying.
        if (reflector != null && shooter != null && shooter.m_6084_()
                && shooter.m_9236_() == projectile.m_9236_()
                && !(projectile instanceof SpellProjectileLauncher.Homing)) {
            // Turn the projectile back onto its sender's centre of mass; a
            // ghast fireball also steers itself from the stored vector.
            net.minecraft.world.phys.Vec3 aim = shooter.m_20191_().m_82399_()
                    .m_82546_(projectile.m_20182_());
            // A floor of 0.3 keeps slow projectiles from crawling back.
            double speed = Math.max(0.3, projectile.m_20184_().m_82553_());
            // A projectile already at the shooter's centre has no aim direction and is destroyed
            // instead.
            if (aim.m_82556_() > 1.0e-4) {
                net.minecraft.world.phys.Vec3 dir = aim.m_82541_();
                // With the adventurer as the new owner, later scans skip it as the caster's own
                // shot, so it is never deflected twice.
                projectile.m_5602_(reflector);
                projectile.m_20256_(dir.m_82490_(speed));
                if (projectile instanceof net.minecraft.world.entity.projectile.AbstractHurtingProjectile hurting) {
                    // The stored steering vector is the unit direction scaled by 0.1 per axis.
                    hurting.f_36813_ = dir.f_82479_ * 0.1;
                    hurting.f_36814_ = dir.f_82480_ * 0.1;
                    hurting.f_36815_ = dir.f_82481_ * 0.1;
                }
                if (projectile instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow) {
                    // A reflected arrow cannot be picked up.
                    arrow.f_36705_ = net.minecraft.world.entity.projectile.AbstractArrow.Pickup.DISALLOWED;
                }
                projectile.f_19864_ = true;

                server.m_8767_(ParticleTypes.f_123797_, x, y, z, 14, 0.2, 0.2, 0.2, 0.35);
                server.m_6263_(null, x, y, z, SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9f, 1.6f);
                return;
            }
        }

        // Otherwise destroy it; a trident is bounced back and up instead of
        // being discarded.
        if (projectile instanceof net.minecraft.world.entity.projectile.ThrownTrident) {
            // Velocity is reversed at quarter strength and lifted by 0.2: (0, 0, -2) becomes (0,
            // 0.2, 0.5).
            projectile.m_20256_(projectile.m_20184_().m_82490_(-0.25).m_82520_(0.0, 0.2, 0.0));
            projectile.f_19864_ = true;
        } else {
            projectile.m_146870_();
        }

        server.m_8767_(ParticleTypes.f_123797_, x, y, z, 10, 0.15, 0.15, 0.15, 0.25);
        server.m_6263_(null, x, y, z, SoundEvents.f_12346_, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /**
     * True while {@code target} is shielded by a ward whip: projectile damage
     * to them is absorbed.
     */
    public static boolean blocksSpellDamage(LivingEntity target) {
        // The lookup uses the target's own UUID, so only the target's own ward protects them.
        // While the entry stands, every call returns true, even when feedback is skipped.
        if (WARDED.isEmpty() || target == null) {
            return false;
        }
        WhirlwindWhipEntity whip = WARDED.get(target.m_20148_());
        if (whip == null || whip.m_213877_()) {
            return false;
        }
        // Feedback plays at most once per game tick.
        if (whip.m_9236_() instanceof ServerLevel server && whip.lastDeflectTick != server.m_46467_()) {
            whip.lastDeflectTick = server.m_46467_();
            server.m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                    12, 0.4, 0.4, 0.4, 0.3);
            server.m_6263_(null, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 0.9f, 1.1f);
        }
        return true;
    }

    /**
     * Reports whether another player's ward whip stops an effect of
     * {@code ballOwner} with the given {@code radius} at {@code center}.
     */
    public static boolean wardStops(net.minecraft.server.level.ServerPlayer ballOwner,
                                    net.minecraft.world.phys.Vec3 center, double radius) {
        // It checks every warded whip except ballOwner's own. A whip counts only in the same level
        // and only if canAffect lets ballOwner affect its adventurer.
        if (WARDED.isEmpty() || ballOwner == null) {
            return false;
        }
        // Ring size comes from the spell definition for every whip, not from each whip's synced
        // radius.
        double ring = WhirlwindWhipSpellDefinition.INSTANCE.getSplashRadius();
        for (WhirlwindWhipEntity whip : WARDED.values()) {
            ServerPlayer adventurer = whip.owner;
            if (whip.m_213877_() || adventurer == null
                    || adventurer == ballOwner
                    || adventurer.m_9236_() != ballOwner.m_9236_()
                    || !SpellCastManager.canAffect(ballOwner, adventurer)) {
                continue;
            }
            double dx = center.f_82479_ - adventurer.m_20185_();
            double dz = center.f_82481_ - adventurer.m_20189_();
            double dy = center.f_82480_ - (adventurer.m_20186_() + adventurer.m_20206_() * 0.5);
            // Ring 4 and effect radius 2 give reach 6, tested as a horizontal circle and as a
            // vertical band around the adventurer's mid-height. The first match wins and plays
            // feedback sized by the effect's radius.
            double reach = ring + radius;
            if (dx * dx + dz * dz > reach * reach || Math.abs(dy) > reach) {
                continue;
            }
            if (whip.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                        16, radius * 0.5, radius * 0.5, radius * 0.5, 0.35);
                server.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                        SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return true;
        }
        return false;
    }

    /** Cancels projectile damage to a warded adventurer. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // HIGH priority runs this before normal-priority listeners, and the empty check keeps most
        // attacks cheap.
        if (WARDED.isEmpty()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        // Only damage whose direct source is a projectile is checked; melee and other sources
        // pass.
        if (event.getSource().m_7640_() instanceof net.minecraft.world.entity.projectile.Projectile projectile) {
            // A target's own projectile is never blocked.
            if (projectile.m_19749_() == target) {
                return;
            }
            if (WhirlwindWhipEntity.blocksSpellDamage(target)) {
                event.setCanceled(true);
            }
        }
    }

    /** Slow the adventurer for the duration via a fixed-UUID modifier. */
    private static void applySlow(ServerPlayer player, double percent) {
        // A percent of zero or less applies nothing and leaves any existing slow in place.
        if (percent <= 0) {
            return;
        }
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Removing first lets a recast replace the modifier, since one UUID cannot be added twice.
        speed.m_22120_(SLOW_UUID);
        // The percent is capped at 100 and multiplies total speed: 30 gives -0.3, so speed ×0.7;
        // 150 is capped to -1.0, so speed ×0.
        speed.m_22118_(new AttributeModifier(SLOW_UUID, SLOW_NAME,
                -Math.min(100.0, percent) / 100.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeSlow(ServerPlayer player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                player.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(SLOW_UUID);
        }
    }

    /**
     * Client-only: particles at the ring's leading point while the whip is
     * mostly deployed and still spinning.
     */
    private void clientTipParticles() {
        // The caster is found through the synced id; nothing is drawn while the caster isn't
        // loaded on this client.
        Entity caster = this.m_9236_().m_6815_(getOwnerEntityId());
        if (caster == null) {
            return;
        }
        float age = this.f_19797_;
        float deploy = deploy(age, getSpinTicks());
        boolean spinning = age < getSpinTicks();
        // Needs a factor of at least 0.6, which is age 2.4 of the 4 deploy ticks, and only while
        // spinning.
        if (deploy < 0.6f || !spinning) {
            return;
        }

        ringPoint(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                getRadius(), spinAngle(age), precession(age), this.point);
        this.m_9236_().m_7106_(GOLD_DUST, this.point[0], this.point[1], this.point[2], 0.0, 0.0, 0.0);
        // Every third tick adds a slowly rising particle on top of the dust.
        if (this.f_19797_ % 3 == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123797_,
                    this.point[0], this.point[1], this.point[2], 0.0, 0.05, 0.0);
        }
    }

    private boolean ownerPresent() {
        return owner != null && owner.m_6084_()
                && !owner.m_213877_()
                && !owner.m_5833_()
                && owner.m_9236_() == this.m_9236_();
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Cleanup is server-only and conditional, so a replaced whip leaves its successor's
        // entries alone; the slow is still removed by UUID.
        if (!this.m_9236_().m_5776_() && ownerId != null) {
            // Only unregister while this whip is still the owner's entry.
            ACTIVE.remove(this.ownerId, this);
            WARDED.remove(this.ownerId, this);
            if (this.owner != null) {
                removeSlow(this.owner);
            }
        }
    }

    @Override
    public net.minecraft.world.phys.AABB m_6921_() {
        // The culling box grows by the radius plus 1 sideways and by 3 vertically, so the ring
        // stays drawn while the entity's own box is off-screen.
        double r = getRadius() + 1.0;
        return this.m_20191_().m_82377_(r, 3.0, r);
    }

    @Override
    public boolean m_6783_(double distanceSq) {
        // Render from up to 64 blocks, scaled by the view scale.
        double max = 64.0 * this.m_20150_();
        // Compared squared: at view scale 1 the ring shows while distanceSq is below 4096.
        return distanceSq < max * max;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Nothing is stored, so a whip rebuilt from saved data has no owner and removes itself on its
     * first server update.
     */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
    }

    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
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

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this);
    }
}
