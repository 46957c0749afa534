/*
 * A spell projectile that flies from its caster in a straight or homing line, strikes the living
 * entities it may affect, and bursts at a block, at the end of its range, or on a non-piercing
 * hit. The server settles every hit and sets two synced values, the locked target id and the
 * impact flag. The client reads those values for animation and rendering. Once bursting, the
 * ribbon freezes in place for a short animation, then removes itself. A piercing ribbon records
 * each entity it strikes so that none is struck twice.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.SnowPowderSpellDefinition;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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

public class SnowPowderRibbonProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing, GeoEntity {

    /**
     * Number of ticks the burst lingers before removal; impactAge is increased before the
     * comparison, so removal happens on the tenth burst tick (10 > 9).
     */
    private static final int IMPACT_TICKS = 9;

    /**
     * Entity id of the homing target, or -1 for none; synced so the client renderer can ease its
     * sway against the same target.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(SnowPowderRibbonProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Set once a burst starts and never cleared, so every later hit check, hit handler and
     * steering step is skipped.
     */
    private static final EntityDataAccessor<Boolean> DATA_IMPACT =
            SynchedEntityData.m_135353_(SnowPowderRibbonProjectile.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation LAUNCH_THEN_FLY = RawAnimation.begin()
            .thenPlay("animation.snow_powder_ribbon.launch")
            .thenLoop("animation.snow_powder_ribbon.fly");
    private static final RawAnimation IMPACT =
            RawAnimation.begin().thenPlayAndHold("animation.snow_powder_ribbon.impact");

    /**
     * Per-instance animation state handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The casting constructor always sets this to at least 1; it feeds the pierce milestone check,
     * the strike and the snow stack count.
     */
    private int spellLevel = 1;
    /**
     * Cast origin and squared range; comparing squared distances avoids a square root on every
     * tick.
     */
    private double originX, originY, originZ, rangeSq;
    /**
     * Stays false unless setRange gets a positive range, in which case only the lifetime limit
     * ends flight.
     */
    private boolean originSet;
    /**
     * Heading kept between ticks: first taken from the launch motion, then replaced by each
     * steering result, and zeroed on burst.
     */
    private Vec3 flight;
    private boolean pierce;
    private int impactAge;
    /**
     * Entities already struck; it blocks repeat hits and its size is checked against the pierce
     * cap.
     */
    private final Set<Entity> hit = new HashSet<>();

    /** Required by the {@link EntityType} registry. */
    public SnowPowderRibbonProjectile(EntityType<? extends SnowPowderRibbonProjectile> type, Level level) {
        super(type, level);
    }

    public SnowPowderRibbonProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.SNOW_POWDER_RIBBON.get(), shooter, level);
        // Levels below 1 are raised to 1 before the pierce milestone is decided, so a level of 0
        // or -3 behaves as level 1.
        this.spellLevel = Math.max(1, spellLevel);
        this.pierce = SnowPowderSpellDefinition.INSTANCE.hasMilestone("snow_powder_pierce", this.spellLevel);
    }

    /** Sets the cast range the projectile is allowed to fly before detonating. */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        // Example: origin (0, 64, 0) with range 12 stores 144, and the ribbon bursts once its
        // squared distance from the origin exceeds 144; a range of 0 or less turns the check off.
        this.rangeSq = range * range;
        this.originSet = range > 0.0;
    }

    @Override
    protected void m_8097_() {
        // Starts with no lock (-1) and no burst.
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
        this.f_19804_.m_135372_(DATA_IMPACT, false);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Stores only the id, so the lock is resolved back to an entity on every read, on either
        // side.
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    public LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    /** True once the ribbon has burst and is playing its impact animation. */
    public boolean isImpacting() {
        return this.f_19804_.m_135370_(DATA_IMPACT);
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Nothing can be struck once the burst has begun.
        if (this.isImpacting()) {
            return false;
        }
        // Rejects entities the base check refuses, entities already struck, and entities the
        // caster may not affect.
        if (!super.m_5603_(target) || this.hit.contains(target instanceof PartEntity<?> part ? part.getParent() : target)
                || !SpellCastManager.canAffect(this.m_19749_(), target)) {
            return false;
        }
        // A piercing ribbon may hit anything in its path; otherwise the locked target decides.
        return this.pierce || SpellProjectileLauncher.canHitLocked(this.lockedTarget(), target);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Hits are settled on the server only; the client learns of a burst through DATA_IMPACT.
        if (this.m_9236_().m_5776_() || this.isImpacting()) {
            return;
        }
        // A piercing ribbon passes through entities until it has hit its maximum number of targets.
        if (this.pierce && result.m_6662_() == HitResult.Type.ENTITY
                && this.hit.size() < SnowPowderSpellDefinition.INSTANCE.getPierceMaxTargets()) {
            return;
        }
        // Bursts at the hit location, not at the ribbon's current position.
        startImpact(result.m_82450_());
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_() || this.isImpacting()) {
            return;
        }
        Entity owner = this.m_19749_();
        Entity target = result.m_82443_();
        // A part of a multi-part entity is replaced by its parent, so damage and the hit record
        // apply to the whole creature.
        if (target instanceof PartEntity<?> part) {
            target = part.getParent();
        }
        // Ignores the caster, non-living targets and owners that are not living; nothing is
        // recorded in those cases.
        if (target == owner || !(target instanceof LivingEntity hit) || !(owner instanceof LivingEntity caster)) {
            return;
        }
        this.hit.add(target);
        // A piercing ribbon puffs at each target it passes through.
        if (this.pierce) {
            // Puffs at the target's mid-height: its position raised by half its height.
            this.puff(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
            // After the lock is cleared, lockedTarget no longer resolves to this entity, so
            // steering stops aiming at it.
            if (this.lockedTarget() == target) {
                // Locked target reached; clear the lock.
                this.f_19804_.m_135381_(DATA_LOCKED_ID, -1);
            }
        }
        SnowPowderSpellDefinition spell = SnowPowderSpellDefinition.INSTANCE;
        // Uses a damage multiplier of 1.0, and the boolean result of the strike decides whether
        // snow stacks are added.
        if (ElementalSpellManager.strike(caster, spell, this.spellLevel, hit, 1.0)
                && hit.m_6084_()) {
            // Surviving targets of a successful strike gain snow stacks.
            LevelingBridge.addSnowStacks(caster, hit, spell.getSnowStacks(this.spellLevel));
        }
    }

    /** Bursts the ribbon in place — it plays out its impact animation, then is removed. */
    private void startImpact(Vec3 at) {
        // Snaps to the hit point and zeroes both the motion and the stored heading, so the ribbon
        // stays put while the impact animation plays.
        this.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.flight = Vec3.f_82478_;
        // Setting the synced flag switches the client animation and blocks all further hits.
        this.f_19804_.m_135381_(DATA_IMPACT, true);
        this.puff(at);
    }

    /** A brief burst of powder wherever the ribbon strikes. */
    private void puff(Vec3 at) {
        // Only a server level spawns the particles and plays the sound, so on the client this does
        // nothing.
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_, at.f_82481_, 24, 0.35, 0.35, 0.35, 0.06);
            server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_144200_, SoundSource.PLAYERS, 0.9F, 1.2F);
        }
    }

    @Override
    public void m_8119_() {
        // While bursting, only the removal countdown runs, and only on the server; there is no
        // movement or steering.
        if (this.isImpacting()) {
            if (!this.m_9236_().m_5776_() && ++this.impactAge > IMPACT_TICKS) {
                this.m_146870_();
            }
            return;
        }
        // On the first tick of flight, the launch motion is taken as the heading.
        if (this.flight == null) {
            this.flight = this.m_20184_();
        }
        Vec3 homing = SpellProjectileLauncher.steer(this, this.lockedTarget(), this.flight);
        // A null steering result leaves both the heading and the motion as they are.
        if (homing != null) {
            this.flight = homing;
            this.m_20256_(homing);
        }
        super.m_8119_();
        // Reapplies the stored heading after super.m_8119_(), so the next tick starts from that
        // heading and not from whatever motion the base update left. This is skipped when the
        // ribbon is removed or bursting, or when the heading's squared length is at most 1.0E-6.
        if (!this.m_213877_() && !this.isImpacting() && this.flight.m_82556_() > 1.0E-6) {
            this.m_20256_(this.flight);
        }
        // Range and lifetime limits apply only on the server, and never after removal or a burst
        // that began this tick.
        if (this.m_9236_().m_5776_() || this.m_213877_() || this.isImpacting()) {
            return;
        }
        // Reaching the range limit bursts the ribbon in place, with its puff and impact animation.
        if (this.originSet && this.m_20275_(this.originX, this.originY, this.originZ) > this.rangeSq) {
            startImpact(this.m_20182_());
            return;
        }
        // Past the spell's lifetime, the ribbon is removed outright with no burst, puff or
        // animation.
        if (this.f_19797_ > SnowPowderSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * A single controller named ribbon with 0 transition ticks; its predicate picks the animation
     * from the synced impact flag, so clients switch as soon as the flag arrives.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Launch then loop the flight animation; switch to the impact animation once the ribbon bursts.
        controllers.add(new AnimationController<>(this, "ribbon", 0,
                state -> state.setAndContinue(this.isImpacting() ? IMPACT : LAUNCH_THEN_FLY)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
