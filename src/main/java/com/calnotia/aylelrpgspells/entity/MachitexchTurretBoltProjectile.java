/*
 * Bolt fired by a MachitexchTurretEntity. The turret builds it with its owner, itself and the
 * spell level, aims it, locks it on the target and sets its range. Each tick the flight vector is
 * steered at the synced lock through SpellProjectileLauncher.steer, and the bolt fades past its
 * range or the spell's projectile lifetime. An entity hit deals the turret spell's damage in the
 * owner's name (the bolt itself is the direct source, so the turret's own hurt listener ignores
 * it), credits the owner's spell XP and lets the turret pull the victim's aggro. Every impact
 * sends the spell's impact packet and removes the bolt.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.MachitexchTurretSpellDefinition;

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
import net.minecraftforge.network.PacketDistributor;

/**
 * Carreau de la tourelle Machitexch : suit sa cible verrouillée et attire son agressivité.
 */
public class MachitexchTurretBoltProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /** Entity id of the locked target; -1 = no lock. */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(MachitexchTurretBoltProjectile.class, EntityDataSerializers.f_135028_);

    private int spellLevel = 1;
    /** Firing turret, server side only; null for bolts built by the type-only constructor. */
    private MachitexchTurretEntity turret;

    private double originX, originY, originZ;
    private double rangeSq;
    private boolean originSet;
    /** Flight vector, seeded from the launch motion. */
    private Vec3 flight;

    public MachitexchTurretBoltProjectile(EntityType<? extends MachitexchTurretBoltProjectile> type, Level level) {
        super(type, level);
    }

    /** The owner is the turret's caster, so damage and XP go to the player. */
    public MachitexchTurretBoltProjectile(Level level, ServerPlayer owner, MachitexchTurretEntity turret,
                                          int spellLevel) {
        super(ModEntities.MACHITEXCH_TURRET_BOLT.get(), level);
        this.m_5602_(owner);
        this.turret = turret;
        this.spellLevel = Math.max(1, spellLevel);
    }

    /** A range of 0 or less turns off distance removal. */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LOCKED_ID, SpellProjectileLauncher.NO_LOCK);
    }

    @Override
    public void lockOn(LivingEntity target) {
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Never the firing turret nor another turret; otherwise the owner's affect rules and the
        // lock decide.
        return super.m_5603_(entity)
                && !(entity instanceof MachitexchTurretEntity)
                && SpellCastManager.canAffect(this.m_19749_(), entity)
                && SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
    }

    @Override
    public void m_8119_() {
        if (flight == null) flight = this.m_20184_();
        Vec3 steered = SpellProjectileLauncher.steer(this, lockedTarget(), flight);
        if (steered != null) {
            flight = steered;
            this.m_20256_(steered);
        }
        super.m_8119_();
        if (!this.m_213877_() && flight.m_82556_() > 1.0E-6) {
            this.m_20256_(flight);
        }
        if (this.m_9236_().m_5776_()) {
            // A lilac spark now and then behind the bolt.
            if (this.f_19796_.m_188503_(2) == 0) {
                this.m_9236_().m_7106_(MachitexchTurretSpellDefinition.MANA_LILAC,
                        this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0, this.m_20189_(), 0.0, 0.0, 0.0);
            }
            return;
        }
        if (originSet && this.m_20275_(originX, originY, originZ) > rangeSq) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ > MachitexchTurretSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().m_5776_()) return;
        Vec3 at = result.m_82450_();
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        at.f_82479_, at.f_82480_, at.f_82481_, 64, this.m_9236_().m_46472_())),
                new SpellImpactPacket(MachitexchTurretSpellDefinition.ID, at.f_82479_, at.f_82480_, at.f_82481_));
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) return;
        Entity owner = this.m_19749_();
        Entity hit = result.m_82443_();
        if (hit instanceof PartEntity<?> part) hit = part.getParent();
        if (hit == owner || !(hit instanceof LivingEntity target)) return;

        MachitexchTurretSpellDefinition def = MachitexchTurretSpellDefinition.INSTANCE;
        boolean dealt;
        if (owner instanceof LivingEntity living && LevelingBridge.isLoaded()) {
            dealt = LevelingBridge.dealSpellDamage(living, target, this,
                    def.getBaseDamage(spellLevel), def.getRatioPercent(spellLevel),
                    def.isPhysical(), def.getElement().getId());
        } else {
            DamageSource source = owner != null
                    ? this.m_269291_().m_269104_(this, owner)
                    : this.m_269291_().m_269425_();
            dealt = target.m_6469_(source, (float) def.getStandaloneDamage(spellLevel));
        }
        if (!dealt) return;
        if (owner instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, def, target);
        }
        // The struck mob turns on the turret (the turret decides whether it may).
        if (turret != null && target.m_6084_()) {
            turret.pullAggro(target);
        }
    }
}
