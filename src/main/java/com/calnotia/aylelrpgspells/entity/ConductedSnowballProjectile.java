/*
 * A spell snowball that moves through a synced state machine: waiting, hovering, flying, impact.
 * Until launch it is pinned every tick to a hover spot computed from its owner's yaw and its slot,
 * and the server advances the state at appearTick and launchTick, or removes it if the owner can
 * no longer cast. At launch it records its start point and a flight vector, which it reapplies
 * after each superclass tick, optionally steered toward a locked target. A hit or leaving range
 * switches it to impact: entity hits deal damage, the big finale also splashes, and the server
 * removes the entity after IMPACT_TICKS.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.SnowballConductorSpellDefinition;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One snowball of the Snowball Conductor spell: it waits, then appears and
 * hovers at a slot beside the caster, launches toward the caster's aim (with
 * optional homing on a locked target), and bursts into snow on impact. The
 * big finale snowball also splashes damage around the entity it hits.
 */
public class ConductedSnowballProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing, GeoEntity {

    /** Hover positions: right, left, finale (overhead). */
    public static final int SLOT_RIGHT = 0;
    public static final int SLOT_LEFT = 1;
    public static final int SLOT_FINALE = 2;

    /** {@link #getState()}: waiting to appear, hovering, flying, impact. */
    public static final int STATE_WAITING = 0;
    public static final int STATE_HOVERING = 1;
    public static final int STATE_FLYING = 2;
    /**
     * States only move forward; the server writes each transition into DATA_STATE, and clients
     * read it for animation and rendering.
     */
    public static final int STATE_IMPACT = 3;

    /**
     * Server ticks spent in STATE_IMPACT before removal; because the check is ++impactAge > 8,
     * removal happens on the ninth such tick.
     */
    private static final int IMPACT_TICKS = 8;

    /**
     * Entity id of the locked target, or -1 when nothing is locked; it is synced, so steering in
     * fly() can resolve the same target on either side.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(ConductedSnowballProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(ConductedSnowballProjectile.class, EntityDataSerializers.f_135028_);
    /**
     * Slot and the big flag are set once in the spawning constructor and synced, so the client
     * computes the same hover spot and finale scale.
     */
    private static final EntityDataAccessor<Integer> DATA_SLOT =
            SynchedEntityData.m_135353_(ConductedSnowballProjectile.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_BIG =
            SynchedEntityData.m_135353_(ConductedSnowballProjectile.class, EntityDataSerializers.f_135035_);

    /**
     * The controller picks one of these from the current state: summon plays once and then floats
     * while waiting or hovering, and impact plays once and holds its last frame.
     */
    private static final RawAnimation SUMMON_THEN_FLOAT =
            RawAnimation.begin().thenPlay("animation.conducted_snowball.summon")
                    .thenLoop("animation.conducted_snowball.float");
    private static final RawAnimation FLY =
            RawAnimation.begin().thenLoop("animation.conducted_snowball.fly");
    private static final RawAnimation IMPACT =
            RawAnimation.begin().thenPlayAndHold("animation.conducted_snowball.impact");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int spellLevel = 1;

    /** Entity ticks after spawn at which the snowball appears and launches. */
    private int appearTick;
    private int launchTick;

    /**
     * The launch position and squared range limit; originSet stays false until launch, which keeps
     * the range check in fly() switched off before then.
     */
    private double originX, originY, originZ;
    private double rangeSq;
    private boolean originSet;

    /**
     * flight is the velocity held during flight; flightAge counts server flight ticks toward the
     * lifetime limit, and impactAge counts server impact ticks.
     */
    private Vec3 flight;
    private int flightAge;
    private int impactAge;

    public ConductedSnowballProjectile(EntityType<? extends ConductedSnowballProjectile> type, Level level) {
        super(type, level);
    }

    /** Server-side spawn at the shooter's slot position. */
    public ConductedSnowballProjectile(Level level, LivingEntity shooter, int spellLevel, int slot,
                                       int appearTick, int launchTick, boolean big) {
        super(ModEntities.CONDUCTED_SNOWBALL.get(), shooter, level);
        // Clamps: spellLevel is at least 1, appearTick at least 0, and launchTick at least one
        // tick after appearTick, so a snowball always hovers for at least one tick; for example,
        // appearTick 5 with launchTick 3 gives launchTick 6.
        this.spellLevel = Math.max(1, spellLevel);
        this.appearTick = Math.max(0, appearTick);
        this.launchTick = Math.max(this.appearTick + 1, launchTick);
        this.f_19804_.m_135381_(DATA_SLOT, slot);
        this.f_19804_.m_135381_(DATA_BIG, big);
        // Replaces the position the superclass constructor set from the shooter, so the snowball
        // starts at its hover spot.
        Vec3 spot = spotNear(shooter, slot);
        m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
    }

    @Override
    protected void m_8097_() {
        // Defaults that apply before the constructor writes slot and big: no lock, waiting, right
        // slot, small.
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
        this.f_19804_.m_135372_(DATA_STATE, STATE_WAITING);
        this.f_19804_.m_135372_(DATA_SLOT, SLOT_RIGHT);
        this.f_19804_.m_135372_(DATA_BIG, false);
    }

    public int getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    public boolean isBig() {
        return this.f_19804_.m_135370_(DATA_BIG);
    }

    private boolean isImpacting() {
        return getState() == STATE_IMPACT;
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Only the id is stored; lockedTarget resolves it back to an entity on each call through
        // SpellProjectileLauncher.
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    public LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    /**
     * The hover spot for a slot, relative to the caster's yaw. The finale
     * sits higher and closer.
     */
    public static Vec3 spotNear(Entity mage, int slot) {
        // Converts degrees to radians. At yaw 0, forward is +z and right is -x, so SLOT_RIGHT
        // lands at (x - 1, y + 2.4, z + 0.6) and the finale at (x, y + 3.0, z + 0.4).
        float yaw = mage.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);   // forward
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);  // right
        // Any slot other than right or left, including values outside 0 to 2, gets side 0, but
        // only SLOT_FINALE gets the closer, higher placement.
        double side = slot == SLOT_RIGHT ? 1.0 : slot == SLOT_LEFT ? -1.0 : 0.0;
        double forward = slot == SLOT_FINALE ? 0.4 : 0.6;
        double up = slot == SLOT_FINALE ? 3.0 : 2.4;
        return new Vec3(
                mage.m_20185_() + fx * forward + rx * side,
                mage.m_20186_() + up,
                mage.m_20189_() + fz * forward + rz * side);
    }

    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    public void m_8119_() {
        // The state is read once here, so a transition made during this tick only changes the
        // dispatch from the next tick on.
        int state = getState();
        if (state == STATE_IMPACT) {
            // Only the server counts and removes; on the client impactAge never advances, and the
            // entity stays until the server's removal reaches it.
            if (!m_9236_().m_5776_() && ++impactAge > IMPACT_TICKS) {
                m_146870_();
            }
            return;
        }
        // Waiting and hovering skip the superclass tick, which only fly() calls, so movement and
        // hit checks begin at launch; m_5603_ also rejects every entity until STATE_FLYING.
        if (state == STATE_WAITING || state == STATE_HOVERING) {
            hover(state);
            return;
        }
        fly();
    }

    /** Follows the caster's slot; appears at {@code appearTick} and launches at {@code launchTick}. */
    private void hover(int state) {
        Entity owner = m_19749_();
        // Checked on both sides: the client just stops updating, while the server removes the
        // snowball.
        if (owner == null) {
            // Owner gone: remove this snowball.
            if (!m_9236_().m_5776_()) m_146870_();
            return;
        }

        // On both sides the snowball is re-pinned to the hover spot with zero motion every tick,
        // so it follows the caster's movement and turning.
        m_146867_();
        Vec3 spot = spotNear(owner, this.f_19804_.m_135370_(DATA_SLOT));
        m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        m_20256_(Vec3.f_82478_);

        // State changes, gestures and sounds are decided on the server only.
        if (m_9236_().m_5776_()) return;

        // Any of these ends the snowball: an owner that is not a player, is dead or removed, or is
        // in another level, or one SpellCastManager says cannot cast; only a snowball that is
        // already visible puffs before removal.
        if (!(owner instanceof ServerPlayer mage) || !mage.m_6084_() || mage.m_213877_()
                || mage.m_9236_() != m_9236_() || SpellCastManager.cannotCast(mage)) {
            if (state == STATE_HOVERING) puff(m_20182_(), 6);
            m_146870_();
            return;
        }

        // Both thresholds compare against the entity's own age, so the hover lasts launchTick -
        // appearTick ticks, which is at least 1.
        if (state == STATE_WAITING && this.f_19797_ >= this.appearTick) {
            this.f_19804_.m_135381_(DATA_STATE, STATE_HOVERING);
            int slot = this.f_19804_.m_135370_(DATA_SLOT);
            // The gesture name follows the slot, and any slot that is neither left nor finale
            // counts as right.
            SpellCastManager.broadcastGesture(mage, slot == SLOT_FINALE ? "conduct_snowball_finale"
                    : slot == SLOT_LEFT ? "conduct_snowball_left" : "conduct_snowball_right");
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12482_, SoundSource.PLAYERS, 0.7f, 1.6f);
        } else if (state == STATE_HOVERING && this.f_19797_ >= this.launchTick) {
            // launch() sets STATE_FLYING during this tick, but dispatch has already happened, so
            // fly() first runs on the next tick.
            launch(mage);
        }
    }

    /**
     * Shoots the snowball from its hover spot toward the caster's aim and
     * records the start point for the range check.
     */
    private void launch(ServerPlayer mage) {
        SnowballConductorSpellDefinition spell = SnowballConductorSpellDefinition.INSTANCE;
        double range = spell.getProjectileRange(spellLevel);
        // The start point returned by the launcher, not the current position, becomes the range
        // origin; the motion the launcher sets is read back below as the flight vector.
        Vec3 start = SpellProjectileLauncher.shootLockedFrom(mage, this,
                m_20182_(), range, spell.getProjectileSpeed());
        originX = start.f_82479_;
        originY = start.f_82480_;
        originZ = start.f_82481_;
        // Adds one block of slack to the configured range; for example, range 20 gives rangeSq
        // 441, so impact triggers beyond 21 blocks from the start.
        rangeSq = (range + 1.0) * (range + 1.0);
        originSet = true;

        this.flight = m_20184_();
        this.f_19804_.m_135381_(DATA_STATE, STATE_FLYING);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12473_, SoundSource.PLAYERS, 0.8f, isBig() ? 0.7f : 1.1f);
    }

    /** In flight: the motion is kept at the stored flight vector, steered by homing if locked on. */
    private void fly() {
        // Falls back to the current motion when flight was never set, as on a client, where
        // launch() never runs.
        if (this.flight == null) this.flight = m_20184_();

        // When steer returns null, the flight vector and motion stay as they are.
        Vec3 steered = SpellProjectileLauncher.steer(this, lockedTarget(), this.flight);
        if (steered != null) {
            this.flight = steered;
            m_20256_(steered);
        }

        // The superclass tick moves the entity and can run the hit handlers, which may switch it
        // to STATE_IMPACT or remove it.
        super.m_8119_();

        // Afterwards the stored flight vector is restored, undoing any change the superclass tick
        // made to the motion, unless the snowball was removed, is impacting, or the vector is near
        // zero.
        if (!m_213877_() && !isImpacting() && this.flight.m_82556_() > 1.0e-6) {
            m_20256_(this.flight);
        }

        if (m_9236_().m_5776_() || m_213877_() || isImpacting()) return;

        // Compares squared distance from the launch point against rangeSq; leaving range ends in
        // an impact with its burst, not a silent removal.
        if (this.originSet && m_20275_(this.originX, this.originY, this.originZ) > this.rangeSq) {
            startImpact(m_20182_());
            return;
        }
        // Running out of lifetime removes the snowball without a burst; flightAge only counts on
        // the server.
        if (++this.flightAge > SnowballConductorSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Nothing can be hit outside STATE_FLYING, and after that the superclass check, the cast
        // manager's affect rule and the lock rule must all allow the entity.
        if (getState() != STATE_FLYING) return false;
        if (!super.m_5603_(entity)) return false;
        if (!SpellCastManager.canAffect(m_19749_(), entity)) return false;
        return SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Server only, and only from STATE_FLYING, so once impact has started further hits are
        // ignored; the burst is placed at the hit location.
        if (m_9236_().m_5776_() || getState() != STATE_FLYING) return;
        startImpact(result.m_82450_());
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().m_5776_() || getState() != STATE_FLYING) return;

        Entity owner = m_19749_();
        Entity hitEntity = result.m_82443_();
        // A part of a multi-part entity is resolved to its parent, so the damage goes to the whole
        // entity.
        if (hitEntity instanceof PartEntity<?> part) hitEntity = part.getParent();
        // Hitting the owner, a non-living entity, or having a non-living owner deals no damage.
        if (hitEntity == owner || !(hitEntity instanceof LivingEntity target) || !(owner instanceof LivingEntity caster)) {
            return;
        }
        SnowballConductorSpellDefinition spell = SnowballConductorSpellDefinition.INSTANCE;
        // Full damage factor 1.0; snow stacks are added only when strike reports success and the
        // target is still alive.
        if (ElementalSpellManager.strike(caster, spell, spellLevel, target, 1.0) && target.m_6084_()) {
            LevelingBridge.addSnowStacks(caster, target, spell.getSnowStacks());
        }
        // Only the finale splashes, and only from an entity hit; block hits and out-of-range
        // impacts deal no damage.
        if (isBig()) {
            splash(caster, target, result.m_82450_());
        }
    }

    /** The finale's splash: others within {@link SnowballConductorSpellDefinition#getSplashRadius()} take the configured damage share. */
    private void splash(LivingEntity caster, LivingEntity center, Vec3 at) {
        SnowballConductorSpellDefinition spell = SnowballConductorSpellDefinition.INSTANCE;
        double radius = spell.getSplashRadius();
        double factor = spell.getSplashDamageFactor();
        // A zero or negative radius or factor turns off the whole splash, including its
        // 40-particle puff.
        if (radius <= 0.0 || factor <= 0.0) return;

        // Candidates come from the hit entity's box grown by radius, and are then filtered against
        // a sphere around the hit point.
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, center.m_20191_().m_82400_(radius))) {
            // The directly hit target and the caster are excluded, so the target is never struck
            // twice.
            if (e == center || e == caster || !e.m_6084_() || e instanceof ArmorStand || e.m_5833_()) continue;
            if (!SpellCastManager.canAffect(caster, e)) continue;
            // Each entity's width is added to the radius; for example, radius 3 and width 0.6
            // accept squared distances up to 12.96.
            if (e.m_20238_(at) > (radius + e.m_20205_()) * (radius + e.m_20205_())) continue;
            if (ElementalSpellManager.strike(caster, spell, spellLevel, e, factor) && e.m_6084_()) {
                LevelingBridge.addSnowStacks(caster, e, spell.getSnowStacks());
            }
        }
        puff(at, 40);
    }

    /** Impact: stop in place, switch to the impact state and burst. */
    private void startImpact(Vec3 at) {
        // Snaps to the impact point and zeroes both the motion and the flight vector, so the
        // reapply step in fly() cannot move it further.
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_20256_(Vec3.f_82478_);
        this.flight = Vec3.f_82478_;
        // From now on m_8119_ only counts down to removal, and m_5603_ rejects all further hits.
        this.f_19804_.m_135381_(DATA_STATE, STATE_IMPACT);
        puff(at, isBig() ? 30 : 16);
    }

    /** Server-side snow particle burst and sound; a big snowball plays a lower pitch. */
    private void puff(Vec3 at, int count) {
        // Does nothing on the client; particles and sound are sent from the server level.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_175821_,
                at.f_82479_, at.f_82480_, at.f_82481_,
                count, 0.3, 0.3, 0.3, 0.08);
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12474_, SoundSource.PLAYERS,
                0.9f, isBig() ? 0.8f : 1.3f);
    }

    // --- Animation ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition time 0 switches animations instantly, and the choice follows the synced
        // state, so every client picks the same animation.
        controllers.add(new AnimationController<>(this, "snowball", 0, state -> {
            int s = getState();
            // Waiting and hovering share SUMMON_THEN_FLOAT, but the renderer hides waiting
            // snowballs, so the summon only shows once the state reaches hovering.
            return state.setAndContinue(s == STATE_IMPACT ? IMPACT : s == STATE_FLYING ? FLY : SUMMON_THEN_FLOAT);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
