/*
 * Runs a spell projectile with no gravity. Its velocity is kept in `flight`, re-steered each tick
 * toward a synced lock target, and put back after the superclass tick so its speed holds. Contact
 * goes through three steps that share the `hit` set, so no entity is struck twice: m_5603_ decides
 * who may be hit, m_6532_ decides whether the projectile stops, and m_5790_ applies damage, lift
 * and spin, all on the server. Milestones read at construction fix piercing and pulling. The range
 * from setRange and the spell lifetime end the flight.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.network.ElementalSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.WindSpiralSpellDefinition;

import java.util.HashSet;
import java.util.Set;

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
import net.minecraftforge.network.PacketDistributor;

/**
 * Spirale de vent qui file sur sa trajectoire, sans gravité, en suivant
 * éventuellement une cible verrouillée.
 *
 * <p>Au contact d'une cible, elle inflige ses dégâts puis soulève et fait
 * tourner la victime via {@link ElementalSpellManager#launch}; sur un boss,
 * juste des dégâts.
 *
 * <p>Avec la milestone de perçage, elle traverse les entités touchées et peut
 * toucher n'importe quelle cible sur son passage. Avec la milestone
 * d'aspiration, elle attire les créatures proches pendant son vol.
 */
public class WindSpiralProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /**
     * Holds the locked entity's id, synced so both sides resolve the same target; -1, the default
     * set in m_8097_, means no lock.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(WindSpiralProjectile.class, EntityDataSerializers.f_135028_);

    /** Niveau du sort au tir: détermine les pouvoirs de milestone de la projectile. */
    private int spellLevel = 1;

    /** Origine du tir et portée max : la spirale s'évapore en vol au-delà. */
    private double originX, originY, originZ;
    /**
     * Squared range, compared with a squared distance in m_8119_ so no square root is taken.
     */
    private double rangeSq;
    /**
     * Stays false if setRange is never called or gets a range of zero or less, which turns the
     * range limit off.
     */
    private boolean originSet;

    /** Trajectoire courante, conservée d'un tick à l'autre. */
    private Vec3 flight;

    /** Milestone de perçage: la spirale traverse les entités et touche tout ce qu'elle croise. */
    private boolean pierce;

    /** Milestone d'aspiration: la projectile aspire les créatures proches en vol. */
    private boolean pull;

    /** Cibles déjà touchées: elle ne les retouche pas, même en passant. */
    private final Set<Entity> hit = new HashSet<>();

    public WindSpiralProjectile(EntityType<? extends WindSpiralProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * A level below 1 is raised to 1 before both milestone checks read it, so pierce and pull are
     * fixed for the projectile's whole life.
     */
    public WindSpiralProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.WIND_SPIRAL.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
        WindSpiralSpellDefinition spell = WindSpiralSpellDefinition.INSTANCE;
        this.pierce = spell.hasMilestone("wind_spiral_pierce", this.spellLevel);
        this.pull = spell.hasMilestone("wind_spiral_pull", this.spellLevel);
    }

    public void setRange(Vec3 origin, double range) {
        originX = origin.f_82479_;
        originY = origin.f_82480_;
        originZ = origin.f_82481_;
        // Example: a range of 30 stores 900, and the spiral vanishes once its squared distance
        // from the origin exceeds 900.
        rangeSq = range * range;
        originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_LOCKED_ID, -1);
    }

    @Override
    public void lockOn(LivingEntity target) {
        f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    /** Pas de gravité: la spirale file en ligne droite. */
    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Refusing entities already in `hit` is what lets a piercing spiral pass through a victim
        // without striking it again on later ticks.
        if (!super.m_5603_(entity) || hit.contains(entity)
                || (entity instanceof PartEntity<?> part && hit.contains(part.getParent()))) return false;
        if (!SpellCastManager.canAffect(m_19749_(), entity)) return false;
        // Without piercing, the decision goes to canHitLocked with the current lock.
        return pierce || SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
    }

    @Override
    protected void m_6532_(HitResult result) {
        // The superclass dispatches entity hits to m_5790_, so damage lands before the projectile
        // may be discarded below.
        super.m_6532_(result);
        if (m_9236_().m_5776_()) return;
        // Perçage: une entité touchée n'arrête pas la spirale
        // (un bloc, lui, l'arrête).
        if (pierce && result.m_6662_() == HitResult.Type.ENTITY) return;
        puff(result.m_82450_(), 1.0f);
        m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().m_5776_()) return;
        Entity owner = m_19749_();
        Entity target = result.m_82443_();
        // A part of a multipart entity is swapped for its parent, so the parent takes the damage
        // and is the one recorded in `hit`.
        if (target instanceof PartEntity<?> part) target = part.getParent();
        if (target == owner || !(target instanceof LivingEntity living)) return;
        if (!(owner instanceof LivingEntity caster)) return;

        // Recorded before striking, so even a failed strike keeps this entity from being hit
        // again.
        hit.add(target);
        if (pierce) {
            // Elle poursuit sa course après la cible; la décharge garde l'impact lisible.
            puff(living.m_20182_(), 0.8f);
            // Clearing the lock once its target is pierced stops lockedTarget from returning it,
            // so steering no longer chases that target.
            if (lockedTarget() == living) f_19804_.m_135381_(DATA_LOCKED_ID, -1);
        }
        WindSpiralSpellDefinition spell = WindSpiralSpellDefinition.INSTANCE;
        // Lift and spin follow only a strike that returned true and left the target alive.
        if (!ElementalSpellManager.strike(caster, spell, spellLevel, living, 1.0) || !living.m_6084_()) return;
        // Les boss subissent les dégâts mais ne sont ni soulevés ni mis en rotation.
        if (!ElementalSpellManager.isBoss(living)) {
            ElementalSpellManager.launch(living, spell.getLiftSpeed());
            ElementalSpellManager.spin(living, 15);
        }
    }

    /** Effet visuel et son d'impact au point donné. */
    private void puff(Vec3 at, float size) {
        // On the client this does nothing; only the server sends the packet and plays the sound.
        if (!(m_9236_() instanceof ServerLevel server)) return;
        // Reaches every player within 64 blocks in this dimension, carrying the point and the size
        // factor.
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        at.f_82479_, at.f_82480_, at.f_82481_, 64.0, server.m_46472_())),
                new ElementalSpellEffectPacket((byte) 8, null,
                        at.f_82479_, at.f_82480_, at.f_82481_, size));
        server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11893_,
                SoundSource.PLAYERS, 0.7f, 1.5f);
    }

    @Override
    public void m_8119_() {
        // The first tick seeds the kept trajectory from the launch motion.
        if (flight == null) flight = m_20184_();
        // A null result keeps the trajectory unchanged; a vector becomes both the kept trajectory
        // and the motion the superclass moves with.
        Vec3 steered = SpellProjectileLauncher.steer(this, lockedTarget(), flight);
        if (steered != null) {
            flight = steered;
            m_20256_(steered);
        }
        super.m_8119_();
        // Writes the kept trajectory back after the superclass tick has altered motion, so the
        // speed stays constant; a near-zero vector, with squared length up to 1e-6, is not written
        // back.
        if (!m_213877_() && flight.m_82556_() > 1.0E-6) m_20256_(flight);
        if (m_9236_().m_5776_()) return;
        if (pull && f_19797_ % 2 == 0) pullAround();
        if (originSet && m_20275_(originX, originY, originZ) > rangeSq) {
            puff(m_20182_(), 0.8f);
            m_146870_();
            return;
        }
        // Range is checked first, so leaving the range always ends with a puff, while a timed-out
        // spiral vanishes silently.
        if (f_19797_ > WindSpiralSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) m_146870_();
    }

    /** Aspiration: attire horizontalement les créatures proches vers la spirale. */
    private void pullAround() {
        double radius = WindSpiralSpellDefinition.INSTANCE.getPullRadius();
        Entity owner = m_19749_();
        for (LivingEntity entity : m_9236_().m_45976_(
                LivingEntity.class, m_20191_().m_82377_(radius, 1.5, radius))) {
            if (entity == owner || hit.contains(entity) || !entity.m_6084_()
                    || !SpellCastManager.canAffect(owner, entity) || ElementalSpellManager.isBoss(entity)) continue;
            Vec3 toward = new Vec3(m_20185_() - entity.m_20185_(), 0, m_20189_() - entity.m_20189_());
            double distance = toward.m_82553_();
            // Entities within 0.3 blocks are skipped to avoid dividing by a tiny distance, and
            // those past the radius because the box corners lie outside the circle.
            if (distance < 0.3 || distance > radius) continue;
            // The pull has length 0.12 whatever the distance; an entity 4 blocks east gives toward
            // (-4,0,0), distance 4, and an added motion of (-0.12,0,0).
            Vec3 add = toward.m_82490_(0.12 / distance);
            entity.m_20256_(entity.m_20184_().m_82549_(add));
            // Flags the entity so its changed motion is sent to clients.
            entity.f_19864_ = true;
        }
    }
}
