/*
 * Drives a spell projectile that can home on a locked target and applies frost on entity hits. On
 * each tick, m_8119_ asks SpellProjectileLauncher.steer to bend a cached flight vector toward the
 * entity whose id is synced in DATA_LOCKED_ID. It then lets the base tick move the bolt and writes
 * the flight vector back as motion. Flight ends when the bolt leaves the range set by setRange or
 * outlives the definition's lifetime. On an entity hit, m_5790_ deals damage, adds frost and
 * records froze, and m_6532_ reads froze after its super call when it reports the impact and
 * removes the bolt.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.FrostSpellClientEffects;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.FrostSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.FrostBoltSpellDefinition;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Frost Bolt - a cold projectile.
 *
 * <ul>
 *   <li><b>Range</b>: the bolt disappears once it has flown farther than the
 *       range set from its origin.</li>
 *   <li><b>Auto-aim</b>: while airborne the bolt steers toward its locked
 *       target.</li>
 * </ul>
 */
public class FrostBoltProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /** Entity id of the locked target; -1 = no lock. */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(FrostBoltProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Level used for every FrostBoltSpellDefinition lookup; the shooter constructor clamps it to
     * at least 1, and the other constructor keeps the default of 1.
     */
    private int spellLevel = 1;
    /**
     * Launch point for the range check, used only when originSet is true.
     */
    private double originX, originY, originZ;
    /**
     * Range kept squared so the tick compares it with a squared distance and needs no square root;
     * a range of 12 is stored as 144, and the bolt is removed once its squared distance from the
     * origin passes 144.
     */
    private double rangeSq;
    /** Whether a positive range was set via {@link #setRange} (only range-limited bolts despawn by distance). */
    private boolean originSet;
    /** Flight vector, seeded from the launch motion. */
    private Vec3 flight;
    /** Whether the hit froze the target. */
    private boolean froze;

    /**
     * With this constructor spellLevel stays 1 and originSet stays false, so only the lifetime
     * limit ends the flight.
     */
    public FrostBoltProjectile(EntityType<? extends FrostBoltProjectile> type, Level level) {
        super(type, level);
    }

    public FrostBoltProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.FROST_BOLT.get(), shooter, level);
        // Zero or negative levels become 1, so definition lookups never see a level below 1.
        this.spellLevel = Math.max(1, spellLevel);
    }

    /**
     * Range only applies if this is called; a range of 0 or less leaves originSet false and turns
     * off distance removal, even though rangeSq is still stored.
     */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        // Registers the lock with default -1, so a bolt that never receives lockOn starts with no
        // target id.
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Only the entity id is stored, and it lives in synced data so both sides see the same
        // lock; lockedTarget resolves the id again on each call.
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        // Runs on every tick and every hit check, so the entity is looked up each time rather than
        // kept as a reference.
        return SpellProjectileLauncher.lockedTarget(this, f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override
    protected float m_7139_() {
        return 0.0F; // straight frost bolt
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // All three checks must pass: the base filter, the caster's affect rules from
        // SpellCastManager, and canHitLocked with the current lock.
        return super.m_5603_(entity)
                && SpellCastManager.canAffect(this.m_19749_(), entity)
                && SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // The client side returns here, so the impact effect and removal below happen once, on the
        // server.
        if (this.m_9236_().m_5776_()) return;
        Vec3 at = result.m_82450_();
        // froze is set by m_5790_ for an entity hit; on a block hit it keeps whatever value it
        // already had, which is false unless an earlier hit froze something.
        FrostSpellManager.sendBoltImpact(this.m_9236_(), at.f_82479_, at.f_82480_, at.f_82481_, froze);
        // Every hit, whether on a block or an entity, ends the bolt, so it never passes through a
        // target.
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) return;
        Entity owner = this.m_19749_();
        Entity hit = result.m_82443_();
        // A hit on one part of a multipart entity is redirected to the parent, so damage and frost
        // land on the whole entity.
        if (hit instanceof PartEntity<?> part) hit = part.getParent();
        // Hits on the owner or on non-living entities deal nothing here.
        if (hit == owner || !(hit instanceof LivingEntity target)) return;

        FrostBoltSpellDefinition def = FrostBoltSpellDefinition.INSTANCE;
        boolean dealt;
        // When the leveling bridge is loaded, damage is built from a base amount, a ratio percent,
        // the physical flag and the element id; dealt records whether the damage landed.
        if (owner instanceof LivingEntity lo && LevelingBridge.isLoaded()) {
            dealt = LevelingBridge.dealSpellDamage(lo, target, this,
                    def.getBaseDamage(spellLevel), def.getRatioPercent(spellLevel),
                    def.isPhysical(), def.getElement().getId());
        } else {
            // Fallback path: the damage source credits the owner when there is one and uses a
            // generic source otherwise, and the damage is the flat standalone value.
            DamageSource source = owner != null
                    ? this.m_269291_().m_269104_(this, owner)
                    : this.m_269291_().m_269425_();
            dealt = target.m_6469_(source, (float) def.getStandaloneDamage(spellLevel));
        }
        // Frost, the shatter mark and progression apply only if the damage landed and the target
        // is still alive afterwards.
        if (dealt && target.m_6084_()) {
            // An owner that is not a LivingEntity gives a null caster, which also rules out the
            // shatter mark below.
            LivingEntity frostCaster = owner instanceof LivingEntity lsrc ? lsrc : null;
            // Kept in a field so the impact report in m_6532_ can say whether this hit froze the
            // target.
            this.froze = FrostSpellManager.addFrostStacks(frostCaster, target,
                    def.getFrostStacks(spellLevel));
            // Shatter milestone: mark the frozen target.
            if (froze && frostCaster != null
                    && def.hasMilestone("frost_shatter", spellLevel)) {
                FrostSpellManager.markShatter(target, frostCaster, spellLevel);
            }
            // Only player casters gain progression from a hit.
            if (owner instanceof ServerPlayer sp) {
                SpellProgressionManager.onSpellHit(sp, def, target);
            }
        }
    }

    @Override
    public void m_8119_() {
        // Auto-aim: steer toward the locked target, then let the base class
        // move the projectile.
        if (flight == null) flight = this.m_20184_();
        // flight is seeded once from the motion on the first tick and then kept as the bolt's own
        // heading; a null steer result leaves it unchanged for this tick.
        Vec3 steered = SpellProjectileLauncher.steer(this, lockedTarget(), flight);
        if (steered != null) {
            flight = steered;
            this.m_20256_(steered);
        }

        // Position before the move, used as the start point of the client trail puff.
        Vec3 previous = this.m_20182_();
        super.m_8119_();
        // The 1e-6 squared-length guard keeps a near-zero flight vector from overwriting motion,
        // and a bolt that is already removed is not touched.
        if (this.m_213877_() == false && flight.m_82556_() > 1.0E-6) {
            // Restore the flight vector after the base tick changed the motion.
            this.m_20256_(flight);
        }

        if (this.m_9236_().m_5776_()) {
            FrostSpellClientEffects.trailPuff(this, previous, this.m_20182_());
            return;
        }
        // Range spent: the bolt simply fades in the air.
        if (originSet && this.m_20275_(originX, originY, originZ) > rangeSq) {
            this.m_146870_();
            return;
        }
        // The lifetime cap also applies to range-limited bolts, so a bolt that keeps circling
        // inside its range still ends.
        if (this.f_19797_ > FrostBoltSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }
}
