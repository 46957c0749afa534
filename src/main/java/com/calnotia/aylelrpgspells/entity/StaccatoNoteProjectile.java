/*
 * Staccato spell projectile that flies without gravity, can home on a locked target and, on the
 * server, applies damage, shield, slow and impact effects when it strikes a living entity. The
 * lock is a synced entity id, so both sides steer toward the same entity. spellLevel, the range
 * origin and the cached flight vector are per-instance state. Each tick steers the flight before
 * the parent tick and reapplies it afterwards. The client then draws a trail, and the server
 * removes the note past its range or lifetime.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.StaccatoSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Staccato note projectile — damages the living entity it hits and despawns on any impact,
 *  past its range, or after its lifetime. */
public class StaccatoNoteProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {
    /**
     * Holds the homing target's id, and -1 means no lock.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(StaccatoNoteProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Stays 1 for the type-only constructor, and the shooter constructor raises values below 1 to
     * 1, so level lookups never see zero or negatives.
     */
    private int spellLevel = 1;
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Stored squared so the per-tick check needs no square root, and a range of 12 gives 144.
     */
    private double rangeSq;
    /**
     * Only true after setRange with a positive range, so a note never given a range is bounded by
     * lifetime alone.
     */
    private boolean originSet;
    /**
     * This is the velocity the note should keep, captured on the first tick and replaced whenever
     * steering returns a vector.
     */
    private Vec3 flight;

    public StaccatoNoteProjectile(EntityType<? extends StaccatoNoteProjectile> type, Level level) {
        super(type, level);
    }

    public StaccatoNoteProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.STACCATO_NOTE.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
    }

    /** Caps travel distance from {@code origin}; the pulse despawns past this. */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        // A zero or negative range turns the distance cap off, though the origin is still stored.
        this.originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
    }

    /** Locks homing onto {@code target}. */
    @Override
    public void lockOn(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        // SpellProjectileLauncher.lockedTarget resolves the stored id, including -1. A null result
        // means no steering and no lock filter.
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override // No gravity.
    protected float m_7139_() {
        return 0f;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Checks run in order: the parent check, then canAffect for the owner, then canHitLocked
        // only when a lock exists.
        if (!super.m_5603_(entity)) return false;
        if (!SpellCastManager.canAffect(this.m_19749_(), entity)) return false;
        LivingEntity locked = lockedTarget();
        return locked == null || SpellProjectileLauncher.canHitLocked(locked, entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Removal runs only when m_5776_ is false, and only after the parent handling has run.
        if (this.m_9236_().m_5776_()) return;
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) return;

        // Only a ServerPlayer owner causes any effect, so other notes just vanish on impact.
        if (!(this.m_19749_() instanceof ServerPlayer bard)) return;

        Entity hitEntity = result.m_82443_();
        // A part is redirected to its parent, so the self-hit and canAffect checks judge the whole
        // entity.
        if (hitEntity instanceof PartEntity<?> part) hitEntity = part.getParent();
        if (hitEntity == bard) return;
        if (!(hitEntity instanceof LivingEntity target)) return;
        if (!SpellCastManager.canAffect(bard, target)) return;

        StaccatoSpellDefinition def = StaccatoSpellDefinition.INSTANCE;
        boolean hit;
        // When the leveling bridge is loaded, damage comes from base damage, ratio percent, the
        // physical flag and the element id. Otherwise the flat standalone value for the level is
        // dealt through a source built from this note and the bard.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(bard, target, this,
                    def.getBaseDamage(this.spellLevel),
                    def.getRatioPercent(this.spellLevel),
                    def.isPhysical(), def.getElement().getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(this.m_269291_().m_269104_(this, bard), (float) def.getStandaloneDamage(this.spellLevel));
        }
        // A refused hit stops here, with no packet, progression, shield or slow.
        if (!hit) return;

        // Players within 48 blocks of the note get the impact, placed at 0.6 of the target's
        // m_20206_ above its m_20186_, so a value of 1.8 gives 1.08.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        this.m_20185_(), this.m_20186_(), this.m_20189_(), 48,
                        this.m_9236_().m_46472_())),
                new SpellImpactPacket("staccato", target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_()));

        SpellProgressionManager.onSpellHit(bard, def, target);
        def.giveStaccatoShield(bard, this.spellLevel);
        // Slow needs the slow milestone at this level, a true m_6084_ and a positive duration, and
        // the bard is credited as its source.
        if (def.hasMilestone("slow", this.spellLevel) && target.m_6084_() && def.getSlowTicks() > 0) {
            target.m_147207_(new MobEffectInstance(
                    MobEffects.f_19597_, def.getSlowTicks(), def.getSlowAmplifier(), false, true, true), bard);
        }
    }

    @Override
    public void m_8119_() {
        if (this.flight == null) this.flight = this.m_20184_();
        // A null from steer keeps the current flight and velocity.
        Vec3 homing = SpellProjectileLauncher.steer(this, lockedTarget(), this.flight);
        if (homing != null) {
            this.flight = homing;
            this.m_20256_(homing);
        }

        super.m_8119_();

        // Re-assert the steered flight after the parent tick so the pulse keeps its speed and heading.
        if (!this.m_213877_() && this.flight.m_82556_() > 1.0E-6) this.m_20256_(this.flight);

        // The client only draws the trail, while range and lifetime are enforced by the server
        // alone.
        if (this.m_9236_().m_5776_()) {
            spawnTrail();
            return;
        }

        // A note 13 blocks from the origin gives 169, which exceeds a rangeSq of 144 and removes
        // it.
        if (this.originSet && this.m_20275_(originX, originY, originZ) > this.rangeSq) {
            this.m_146870_();
            return;
        }

        // The strict greater-than lets f_19797_ reach the lifetime value once before removal.
        if (this.f_19797_ > StaccatoSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    private static final DustParticleOptions TRAIL_PINK =
            new DustParticleOptions(
                    new Vector3f(1.0f, 0.55f, 0.80f), 0.6f);

    /** Pink dust along the pulse's path. */
    private void spawnTrail() {
        Vec3 motion = this.m_20184_();
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        // One dust per tick is placed a random fraction of the motion vector behind the centre,
        // scattering along the path already flown.
        Vec3 p = center.m_82546_(motion.m_82490_(this.f_19796_.m_188500_()));
        this.m_9236_().m_7106_(TRAIL_PINK, p.f_82479_, p.f_82480_, p.f_82481_, 0f, 0f, 0f);
    }
}
