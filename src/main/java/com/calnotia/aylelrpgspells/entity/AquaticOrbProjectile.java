/*
 * Spell projectile for the aquatic orb, carrying a spell level, an optional origin and range, a
 * synced lock-on entity id and an NPC mode. Each tick m_8119_ lets SpellProjectileLauncher.steer
 * bend the stored flight vector toward the locked target, runs the base update, then re-applies
 * that vector. On the server it calls m_146870_ when an EXECUTE target is gone, the range is
 * passed or the age limit is reached. Entity contact is filtered by m_5603_ and resolved by
 * m_5790_, and m_6532_ sends impact packets for every hit.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ElementalSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.AquaticOrbSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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

import org.joml.Vector3f;

public class AquaticOrbProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /**
     * Synced id of the lock-on target, set by lockOn and resolved back into an entity by
     * lockedTarget through SpellProjectileLauncher.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(AquaticOrbProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Feeds every damage, ratio and milestone lookup on the spell definition; the entity-type
     * constructor leaves it at 1.
     */
    private int spellLevel = 1;

    /**
     * Launch point for the range check in m_8119_, read only when originSet is true.
     */
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Squared, so the tick check can compare it with a squared distance without a square root; a
     * range of 20 stores 400.
     */
    private double rangeSq;
    private boolean originSet;
    /**
     * Velocity the orb holds between ticks; seeded from the current motion on the first tick and
     * replaced only when steering returns a vector.
     */
    private Vec3 flight;

    /**
     * NONE is the normal player path, EXECUTE hits only the locked target and hands the hit to
     * LevelingBridge, DEMO rejects every entity.
     */
    public static final byte NPC_NONE = 0;
    public static final byte NPC_EXECUTE = 1;
    public static final byte NPC_DEMO = 2;
    private byte npcMode = NPC_NONE;

    public void setNpcMode(byte mode) { this.npcMode = mode; }
    public byte getNpcMode() { return npcMode; }

    public AquaticOrbProjectile(EntityType<? extends AquaticOrbProjectile> type, Level level) {
        super(type, level);
    }

    public AquaticOrbProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.AQUATIC_ORB.get(), shooter, level);
        // A level of 0 or below becomes 1.
        this.spellLevel = Math.max(1, spellLevel);
    }

    public void setRange(net.minecraft.world.phys.Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        // A range of zero or below leaves originSet false, which turns the range limit off.
        this.originSet = range > 0.0;
    }

    @Override
    protected void m_8097_() {
        // Starts at -1 until lockOn stores a real entity id.
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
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
    protected boolean m_5603_(Entity target) {
        if (this.npcMode == NPC_DEMO) {
            return false;
        }
        // EXECUTE needs a resolvable locked target and skips SpellCastManager.canAffect; the base
        // check and canHitLocked must both pass.
        if (this.npcMode == NPC_EXECUTE) {
            LivingEntity locked = lockedTarget();
            return locked != null
                    && super.m_5603_(target)
                    && SpellProjectileLauncher.canHitLocked(locked, target);
        }
        // Normal mode also asks whether the owner may affect this target; canHitLocked gets
        // lockedTarget even when it is null.
        return super.m_5603_(target) && SpellCastManager.canAffect(m_19749_(), target)
                && SpellProjectileLauncher.canHitLocked(lockedTarget(), target);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Packets and m_146870_ run on the server only; the client stops after the base call.
        if (this.m_9236_().m_5776_()) {
            return;
        }
        // Impact effect goes to clients within 64 blocks, placed at half the orb's height.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                new PacketDistributor.TargetPoint(m_20185_(), m_20186_(), m_20189_(), 64,
                        m_9236_().m_46472_())),
                new SpellImpactPacket("aquatic_orb", m_20185_(), m_20186_() + m_20206_() / 2, m_20189_()));
        if (this.m_9236_() instanceof ServerLevel server) {
            // The ground height under the impact point travels with the effect packet as a float.
            double groundY = ElementalSpellManager.groundAt(server, m_20185_(), m_20186_(), m_20189_());
            ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                    new PacketDistributor.TargetPoint(m_20185_(), m_20186_(), m_20189_(), 64,
                            m_9236_().m_46472_())),
                    new ElementalSpellEffectPacket((byte) 27,
                            null, m_20185_(), m_20186_() + m_20206_() / 2, m_20189_(), (float) groundY));
        }
        // Called after every impact, whatever was hit.
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity owner = m_19749_();
        Entity hitEntity = result.m_82443_();

        // A part of a multi-part entity is replaced by its parent so the parent takes the hit.
        if (hitEntity instanceof PartEntity<?> part) {
            hitEntity = part.getParent();
        }
        // Hitting the owner or a non-living entity does nothing more.
        if (hitEntity == owner || !(hitEntity instanceof LivingEntity target)) {
            return;
        }
        // NPC orbs never deal spell damage or grant progression; only EXECUTE with a living owner
        // calls executeHostileByNpc, and DEMO does nothing.
        if (this.npcMode != NPC_NONE) {
            if (this.npcMode == NPC_EXECUTE && owner instanceof LivingEntity npc) {
                LevelingBridge.executeHostileByNpc(npc, this, target);
            }
            return;
        }
        ISpellDefinition spell = AquaticOrbSpellDefinition.INSTANCE;
        boolean hit;
        // With a living caster and LevelingBridge loaded, damage uses the definition's base value,
        // ratio percent, physical flag and element id; otherwise getStandaloneDamage is applied
        // with a source built from this orb and its owner, or a different source when there is no
        // owner.
        if (owner instanceof LivingEntity caster && LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(caster, target, this,
                    spell.getBaseDamage(this.spellLevel),
                    spell.getRatioPercent(this.spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            net.minecraft.world.damagesource.DamageSource source = owner != null
                    ? m_269291_().m_269104_(this, owner)
                    : m_269291_().m_269425_();
            hit = target.m_6469_(source, (float) spell.getStandaloneDamage(this.spellLevel));
        }
        // A rejected hit skips knockback and progression.
        if (!hit) {
            return;
        }
        // Needs the knockback milestone at this level; the target receives the negated x and z of
        // the orb's motion, e.g. motion (0.5, 0, 0) passes -0.5 and -0.0, and nothing happens when
        // m_165925_ of the motion is at or below 1e-6.
        if (spell.hasMilestone("knockback", this.spellLevel) && target.m_6084_()) {
            double strength = spell.getKnockbackStrength();
            Vec3 motion = m_20184_();
            if (strength > 0 && motion.m_165925_() > 1.0E-6) {
                target.m_147240_(strength, -motion.f_82479_, -motion.f_82481_);
                target.f_19864_ = true;
            }
        }
        // Only player casters advance spell progression.
        if (owner instanceof ServerPlayer castingPlayer) {
            SpellProgressionManager.onSpellHit(castingPlayer, spell, target);
        }
    }

    @Override
    public void m_8119_() {
        if (this.flight == null) {
            this.flight = m_20184_();
        }
        // steer may return null, which leaves flight and the current motion as they are.
        Vec3 homing = SpellProjectileLauncher.steer(this, lockedTarget(), this.flight);
        if (homing != null) {
            this.flight = homing;
            m_20256_(homing);
        }
        super.m_8119_();
        // Restore the stored flight velocity so the orb keeps a constant speed
        if (!m_213877_() && this.flight.m_82556_() > 1.0E-6) {
            m_20256_(this.flight);
        }

        // The client only draws the trail; every removal check below runs on the server.
        if (this.m_9236_().m_5776_()) {
            spawnTrail();
            return;
        }
        // An EXECUTE orb whose locked target can no longer be resolved ends at once.
        if (this.npcMode == NPC_EXECUTE && lockedTarget() == null) {
            this.m_146870_();
            return;
        }
        // With a range of 20 the orb ends once its squared distance from the origin exceeds 400.
        if (this.originSet && this.m_20275_(this.originX, this.originY, this.originZ) > this.rangeSq) {
            this.m_146870_();
            return;
        }
        // Age limit from the definition, checked last so any of the three conditions can end the
        // orb.
        if (this.f_19797_ > AquaticOrbSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * Two light blue dust colours, chosen at random for each trail particle.
     */
    private static final DustParticleOptions TRAIL_LIGHT =
            new DustParticleOptions(new Vector3f(0.62F, 0.91F, 1.0F), 0.7F);
    private static final DustParticleOptions TRAIL_MID =
            new DustParticleOptions(new Vector3f(0.25F, 0.71F, 0.94F), 0.6F);

    /**
     * Places two dust particles per call at a random fraction of the current motion behind the
     * centre, each jittered by up to 0.075 on every axis and given a downward speed of 0.02, plus
     * a ParticleTypes.f_123804_ particle 0.1 below the centre on 35% of calls.
     */
    private void spawnTrail() {
        Vec3 motion = m_20184_();
        Vec3 center = m_20182_().m_82520_(0, m_20206_() / 2, 0);
        for (int i = 0; i < 2; i++) {
            Vec3 p = center.m_82546_(motion.m_82490_(this.f_19796_.m_188500_()));
            this.m_9236_().m_7106_(
                    this.f_19796_.m_188499_() ? TRAIL_LIGHT : TRAIL_MID,
                    p.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    p.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    p.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.15, 0, -0.02, 0);
        }
        if (this.f_19796_.m_188501_() < 0.35F) {
            this.m_9236_().m_7106_(ParticleTypes.f_123804_,
                    center.f_82479_, center.f_82480_ - 0.1, center.f_82481_, 0, 0, 0);
        }
    }
}
