/*
 * One arrow of a Double Arrow volley. DoubleArrowSpellDefinition launches it through
 * SpellProjectileLauncher, bends its motion to one side and sets its range; from then on each tick
 * turns the heading a fraction of the way toward the locked target (synced in DATA_LOCKED_ID), or
 * back toward the launch aim when nothing is locked, so the bent arrows curve in rather than
 * snapping straight. The first hit of the whole volley claims the spell XP through the shared
 * Volley; every hit deals the spell's damage, and from the slow milestone also pins the target.
 * Flight ends on any impact, past the range or past the spell's projectile lifetime.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.DoubleArrowSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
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

/**
 * Flèche de la Double Flèche : vole en courbe vers la cible verrouillée de la salve.
 */
public class DoubleArrowProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /** Entity id of the locked target; -1 = no lock. */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(DoubleArrowProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Fraction of the heading turned toward the target (or back to the aim) per tick. The bend
     * from fire is therefore eaten up over a few ticks, which draws the curve.
     */
    private static final double TURN = 0.22;

    private int spellLevel = 1;
    /** Shared by every arrow of one cast; null for arrows built by the type-only constructor. */
    private DoubleArrowSpellDefinition.Volley volley;

    /** Launch point for the range check, used only when originSet is true. */
    private double originX, originY, originZ;
    private double rangeSq;
    private boolean originSet;
    /** Unit direction given to m_6686_, before the side bend: where an unlocked arrow returns. */
    private Vec3 aim;

    /**
     * Type-only constructor, used by the entity type and on clients: level 1, no volley, no range.
     */
    public DoubleArrowProjectile(EntityType<? extends DoubleArrowProjectile> type, Level level) {
        super(type, level);
    }

    public DoubleArrowProjectile(Level level, ServerPlayer shooter, int spellLevel,
                                 DoubleArrowSpellDefinition.Volley volley) {
        super(ModEntities.DOUBLE_ARROW.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
        this.volley = volley;
    }

    /** A range of 0 or less turns off distance removal; only the lifetime then ends the flight. */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    @Override
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        super.m_6686_(x, y, z, speed, inaccuracy);
        // Every launch and re-aim passes through here, so the last one is the aim an unlocked
        // arrow curves back to.
        Vec3 dir = new Vec3(x, y, z);
        this.aim = dir.m_82556_() > 1.0E-8 ? dir.m_82541_() : null;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LOCKED_ID, SpellProjectileLauncher.NO_LOCK);
    }

    @Override
    public void lockOn(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    /** The live locked target, or null when unlocked or the target is gone. */
    public LivingEntity getLockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override
    protected float m_7139_() {
        return 0.0F; // spell arrow: no drop
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        return super.m_5603_(entity)
                && SpellCastManager.canAffect(this.m_19749_(), entity)
                && SpellProjectileLauncher.canHitLocked(getLockedTarget(), entity);
    }

    @Override
    public void m_8119_() {
        Vec3 motion = this.m_20184_();
        Vec3 curved = curve(motion);
        if (curved != null) {
            this.m_20256_(curved);
        }
        super.m_8119_();
        if (this.m_213877_()) return;
        faceMotion(this.m_20184_());

        if (this.m_9236_().m_5776_()) {
            spawnTrail(this.m_20184_());
            return;
        }
        if (originSet && this.m_20275_(originX, originY, originZ) > rangeSq) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ > DoubleArrowSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * Bends the heading TURN of the way toward the lock's centre, or toward the launch aim when
     * unlocked, and keeps the speed. Null when there is nothing to turn toward.
     */
    private Vec3 curve(Vec3 current) {
        double speed = current.m_82553_();
        if (speed < 1.0E-6) return null;
        Vec3 toward;
        LivingEntity target = getLockedTarget();
        if (target != null) {
            Vec3 from = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
            toward = target.m_20191_().m_82399_().m_82546_(from);
        } else {
            toward = aim;
        }
        if (toward == null || toward.m_82556_() < 1.0E-6) return null;
        // A locked arrow turns at least the share of the way that one tick's flight covers, so it
        // closes on the target before it can pass it.
        double turn = target != null ? Math.max(TURN, speed / toward.m_82553_()) : TURN;
        Vec3 heading = current.m_82490_(1.0 / speed).m_165921_(toward.m_82541_(), Math.min(1.0, turn));
        if (heading.m_82556_() < 1.0E-6) return null;
        return heading.m_82541_().m_82490_(speed);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().m_5776_()) return;
        Vec3 at = result.m_82450_();
        if (result.m_6662_() == HitResult.Type.BLOCK) {
            this.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                    SoundEvents.f_11685_, SoundSource.PLAYERS, 0.6F, 1.2F);
        }
        // Every impact, block or entity, shows the burst and ends the arrow.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        at.f_82479_, at.f_82480_, at.f_82481_, 64, this.m_9236_().m_46472_())),
                new SpellImpactPacket(DoubleArrowSpellDefinition.ID, at.f_82479_, at.f_82480_, at.f_82481_));
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) return;
        Entity hit = result.m_82443_();
        if (hit instanceof PartEntity<?> part) hit = part.getParent();
        if (!(this.m_19749_() instanceof ServerPlayer shooter)) return;
        if (hit == shooter || !(hit instanceof LivingEntity target)) return;

        DoubleArrowSpellDefinition def = DoubleArrowSpellDefinition.INSTANCE;
        boolean dealt;
        if (LevelingBridge.isLoaded()) {
            dealt = LevelingBridge.dealSpellDamage(shooter, target, this,
                    def.getBaseDamage(spellLevel), def.getRatioPercent(spellLevel), def);
        } else {
            target.f_19802_ = 0; // the second arrow lands within the hurt cooldown of the first
            dealt = target.m_6469_(this.m_269291_().m_269104_(this, shooter),
                    (float) def.getStandaloneDamage(spellLevel));
        }
        if (!dealt) return;
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), SoundEvents.f_11685_, SoundSource.PLAYERS, 0.85F, 1.0F);
        // One XP grant per volley, not per arrow.
        if (volley == null || volley.claimXp()) {
            SpellProgressionManager.onSpellHit(shooter, def, target);
        }
        // Slow milestone: PINNED slows 1 % per amplifier step, so 10 % is amplifier 9.
        int percent = (int) Math.round(def.getSlowPercent());
        int ticks = def.getSlowDurationTicks();
        if (def.hasMilestone(DoubleArrowSpellDefinition.MILESTONE_SLOW, spellLevel)
                && percent > 0 && ticks > 0 && target.m_6084_() && !LevelingBridge.isBoss(target)) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.PINNED.get(), ticks,
                    Math.max(0, percent - 1), false, false, true), shooter);
        }
    }

    private void faceMotion(Vec3 motion) {
        if (motion.m_82556_() < 1.0E-6) return;
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180.0F / (float) Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, motion.m_165924_()) * (180.0F / (float) Math.PI)));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    /** Trail dust: pale air with an amber mote, like the other archer arrows. */
    private static final DustParticleOptions TRAIL_AIR =
            new DustParticleOptions(new Vector3f(0.90f, 0.92f, 0.95f), 0.55f);
    private static final DustParticleOptions TRAIL_AMBER =
            new DustParticleOptions(new Vector3f(0.80f, 0.46f, 0.18f), 0.50f);

    private void spawnTrail(Vec3 motion) {
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        for (int i = 0; i < 3; i++) {
            Vec3 p = center.m_82546_(motion.m_82490_(this.f_19796_.m_188500_()));
            this.m_9236_().m_7106_(i == 2 ? TRAIL_AMBER : TRAIL_AIR,
                    p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
        }
    }
}
