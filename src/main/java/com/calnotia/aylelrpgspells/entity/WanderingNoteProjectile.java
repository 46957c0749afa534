/*
 * Flies a spell note that can steer each tick toward a locked entity, then resolves a hit as a
 * shield for an ally or as damage for an enemy. lockOn stores the target's id and side in synced
 * data, so the client's trail colour and the renderer match the server. On the server, the base
 * hit handler passes entity hits to the entity-hit method and then the note is discarded. When the
 * shot allows echoes and the spell level has the bounce milestone, that method spawns one weaker
 * echo, and an echo can never bounce again. Each server tick also discards notes that leave their
 * range or outlive the spell's lifetime.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.WanderingNoteSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Bard's Wandering Note — a homing projectile that steers toward its
 * locked target ({@link SpellProjectileLauncher.Homing}).
 * Enemies take spell damage (through {@link LevelingBridge} when it is
 * loaded); allies receive a shield instead, plus Speed under the resonance
 * milestone. Past the bounce milestone a note may spawn one echo toward a
 * nearby target of the same side.
 */
public class WanderingNoteProjectile extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /**
     * Entity id of the locked target, -1 until lockOn runs; the launcher helper turns it back into
     * an entity.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
        SynchedEntityData.m_135353_(
            WanderingNoteProjectile.class, EntityDataSerializers.f_135028_);
    /**
     * True when the lock was placed on an ally of the owner; it picks shield or damage on hit and
     * gold or pink visuals on the client.
     */
    private static final EntityDataAccessor<Boolean> DATA_ALLY =
        SynchedEntityData.m_135353_(
            WanderingNoteProjectile.class, EntityDataSerializers.f_135035_);

    /**
     * Clamped to at least 1 by the firing constructor; notes built by the world-only constructor
     * keep 1.
     */
    private int spellLevel = 1;
    /**
     * Scales damage and shield strength; an echo gets this times the bounce percent over 100, e.g.
     * 1.0 with 40 gives 0.4.
     */
    private double powerFactor = 1.0;
    /**
     * Echoes are built with false, so a chain stops after one echo.
     */
    private boolean canBounce;
    /**
     * Launch point; read only while originSet is true.
     */
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Squared so the per-tick check needs no square root; a range of 10 is stored as 100.
     */
    private double rangeSq;
    private boolean originSet;
    /** Heading kept across ticks; notes fly straight (no gravity). */
    private Vec3 flight;

    /**
     * Added only when the note locks onto an ally.
     */
    private static final String TAG_HITS_ALLIES = "aylelrpg_hits_allies";

    public WanderingNoteProjectile(EntityType<? extends WanderingNoteProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Note fired by a shooter at the given spell level and power fraction;
     * only notes created with {@code canBounce} may spawn an echo.
     */
    public WanderingNoteProjectile(Level level, LivingEntity shooter,
                                   int spellLevel, double powerFactor, boolean canBounce) {
        super(ModEntities.WANDERING_NOTE.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
        this.powerFactor = powerFactor;
        this.canBounce = canBounce;
    }

    /** Cap flight distance from the launch point. */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        // A range of zero or less leaves the note limited only by its lifetime.
        this.originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        // Starts with no lock (-1) and the enemy side.
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
        this.f_19804_.m_135372_(DATA_ALLY, false);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Side is fixed at lock time from the owner's affect rules; the hit handler checks it
        // again against the entity actually struck.
        boolean ally = isAllyOfOwner(target);
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_ALLY, ally);
        if (ally) {
            this.m_20049_(TAG_HITS_ALLIES);
        }
    }

    public boolean isAllyNote() {
        return (Boolean) this.f_19804_.m_135370_(DATA_ALLY);
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    /**
     * False without an owner or for the owner itself; anyone else the owner may not affect counts
     * as an ally.
     */
    private boolean isAllyOfOwner(Entity entity) {
        Entity owner = this.m_19749_();
        return owner != null && entity != owner && !SpellCastManager.canAffect(owner, entity);
    }

    @Override
    protected float m_7139_() {
        // Zero gravity, so the stored heading is not bent downward between ticks.
        return 0.0f;
    }

    /** With a locked target, only hits the launcher allows for that lock count;
     * otherwise only entities the caster may affect. */
    @Override
    protected boolean m_5603_(Entity entity) {
        if (!super.m_5603_(entity)) {
            return false;
        }
        LivingEntity locked = this.lockedTarget();
        // Once a lock exists, the launcher's rule replaces the normal affect check, which lets
        // ally notes pass through to their ally target.
        if (locked != null) {
            return SpellProjectileLauncher.canHitLocked(locked, entity);
        }
        return SpellCastManager.canAffect(this.m_19749_(), entity);
    }

    /** Any hit ends the note on the server. */
    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Only the server discards; the client waits for the removal to sync.
        if (this.m_9236_().m_5776_()) {
            return;
        }
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Level level = this.m_9236_();
        // Effects need a server and a player owner; a note with any other owner hits but does
        // nothing.
        if (level.m_5776_() || !(this.m_19749_() instanceof ServerPlayer bard)) {
            return;
        }
        Entity hitEntity = result.m_82443_();
        // Multipart creatures are treated as their parent, so shields, damage and bounce searches
        // use the whole entity.
        if (hitEntity instanceof PartEntity<?> part) {
            hitEntity = part.getParent();
        }
        if (hitEntity == bard || !(hitEntity instanceof LivingEntity target)) {
            return;
        }
        WanderingNoteSpellDefinition spell = WanderingNoteSpellDefinition.INSTANCE;
        // Both the synced flag and a fresh side check must agree; an ally note that strikes a foe
        // falls through to the damage branch.
        boolean ally = this.isAllyNote() && this.isAllyOfOwner(target);
        if (ally) {
            if (spell.applyShield(bard, target, this.spellLevel, this.powerFactor) <= 0) {
                return; // no shield applied: no bounce
            }
            // Speed lasts exactly as long as the shield.
            if (spell.hasMilestone("resonance", this.spellLevel)) {
                target.m_147207_(new MobEffectInstance(
                    MobEffects.f_19596_, spell.computeShieldDurationTicks(bard),
                    spell.getAllySpeedAmplifier(), false, true, true), bard);
            }
            // Only full-power notes report this; an echo's power is cut by the bounce percent, so
            // it reports only when that percent is 100 or more.
            if (this.powerFactor >= 1.0) {
                SpellProgressionManager.onSpellBlockLatch(bard, spell,
                    this.m_20185_(), this.m_20189_());
            }
        } else if (!this.hitEnemy(bard, target, spell)) {
            return; // damage did not land: no bounce
        }
        if (this.canBounce && spell.hasMilestone("bounce", this.spellLevel)) {
            this.bounceFrom(bard, target, ally, spell);
        }
    }

    /**
     * @return false when the damage did not land.
     */
    private boolean hitEnemy(ServerPlayer bard, LivingEntity target, WanderingNoteSpellDefinition spell) {
        boolean hit;
        // Damage goes through the bridge when it is loaded; otherwise a plain damage source from
        // the note and bard uses the standalone value.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(bard, target, this,
                spell.getBaseDamage(this.spellLevel) * this.powerFactor,
                spell.getRatioPercent(this.spellLevel) * this.powerFactor,
                spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(this.m_269291_().m_269104_(this, bard),
                (float) (spell.getStandaloneDamage(this.spellLevel) * this.powerFactor));
        }
        if (!hit) {
            return false;
        }
        // The impact effect goes to clients within 64 blocks of the note and is placed at 60% of
        // the target's height.
        ModNetwork.CHANNEL.send(
            PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0,
                this.m_9236_().m_46472_())),
            new SpellImpactPacket("wandering_note",
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_()));
        SpellProgressionManager.onSpellHit(bard, spell, target);
        // The roll is a random fraction times 100 against the chance; with a 25% chance, any
        // fraction under 0.25 disorients. Dead targets and bosses are skipped.
        if (spell.hasMilestone("resonance", this.spellLevel)
                && target.m_6084_() && !LevelingBridge.isBoss(target)
                && spell.getDisorientDurationTicks() > 0
                && this.f_19796_.m_188500_() * 100.0 < spell.getDisorientChancePercent()) {
            target.m_147207_(new MobEffectInstance(
                (MobEffect) ModMobEffects.DISORIENTED.get(),
                spell.getDisorientDurationTicks(), 0, false, true, true), bard);
            if (target instanceof Player) {
                // Players also get a hidden extra effect for the same duration.
                target.m_147207_(new MobEffectInstance(MobEffects.f_19604_,
                    spell.getDisorientDurationTicks(), 0, false, false, false), bard);
            }
        }
        return true;
    }

    private void bounceFrom(ServerPlayer bard, LivingEntity first, boolean ally,
                            WanderingNoteSpellDefinition spell) {
        // A radius of zero or less turns echoes off.
        double radius = spell.getBounceRadius();
        if (radius <= 0) {
            return;
        }
        AABB area = first.m_20191_().m_82400_(radius);
        LivingEntity best = null;
        // Starting at the squared radius drops candidates in the box corners beyond the radius;
        // radius 4 accepts only squared distances under 16.
        double bestDistSq = radius * radius;
        for (LivingEntity candidate : this.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e != first && e != bard && e.m_6084_() && !(e instanceof ArmorStand))) {
            boolean candidateAlly = this.isAllyOfOwner(candidate);
            // Echoes stay on the same side as the note that struck.
            if (ally != candidateAlly) {
                continue;
            }
            // Enemy echoes only seek monsters and players.
            if (!ally && !(candidate instanceof Enemy) && !(candidate instanceof Player)) {
                continue;
            }
            // Distance is measured from the first target, not from the note.
            double distSq = candidate.m_20280_(first);
            if (distSq < bestDistSq) {
                best = candidate;
                bestDistSq = distSq;
            }
        }
        if (best == null) {
            return;
        }
        // Built before the direction check, so an early return leaves it unspawned.
        WanderingNoteProjectile echo = new WanderingNoteProjectile(this.m_9236_(), bard,
            this.spellLevel, this.powerFactor * spell.getBouncePowerPercent() / 100.0, false);
        Vec3 start = first.m_20191_().m_82399_();
        Vec3 direction = best.m_20191_().m_82399_().m_82546_(start);
        if (direction.m_82556_() < 1.0E-4) {
            return; // directly on the source: nothing to bounce toward
        }
        // Lowering by half the echo's height centres its box on the first target's centre.
        echo.m_6034_(start.f_82479_, start.f_82480_ - echo.m_20206_() / 2.0, start.f_82481_);
        echo.lockOn(best);
        // Zero spread, so the echo flies straight at the new target before homing takes over.
        echo.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_,
            spell.getProjectileSpeed(), 0.0f);
        // Range is the search radius plus 2 blocks from the first target, enough to reach any
        // chosen candidate.
        echo.setRange(start, radius + 2.0);
        this.m_9236_().m_7967_(echo);
    }

    @Override
    public void m_8119_() {
        // On the first tick, the launch velocity becomes the kept heading.
        if (this.flight == null) {
            this.flight = this.m_20184_();
        }
        // A null result keeps the previous heading unchanged.
        Vec3 homing = SpellProjectileLauncher.steer(this, this.lockedTarget(), this.flight);
        if (homing != null) {
            this.flight = homing;
            this.m_20256_(homing);
        }
        super.m_8119_();
        // Restore the kept heading after the vanilla tick changed the velocity.
        if (!this.m_213877_() && this.flight.m_82556_() > 1.0E-6) {
            this.m_20256_(this.flight);
        }
        // The client only draws the trail; range and lifetime are enforced on the server.
        if (this.m_9236_().m_5776_()) {
            this.spawnTrail();
            return;
        }
        if (this.originSet && this.m_20275_(this.originX, this.originY, this.originZ) > this.rangeSq) {
            this.m_146870_();
            return;
        }
        if (this.f_19797_ > WanderingNoteSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
            this.m_146870_();
        }
    }

    /**
     * Gold marks ally notes and pink marks enemy notes, matching the renderer's models.
     */
    private static final DustParticleOptions TRAIL_GOLD =
        new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.42f), 0.7f);
    private static final DustParticleOptions TRAIL_PINK =
        new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.8f), 0.7f);

    private void spawnTrail() {
        Vec3 motion = this.m_20184_();
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        DustParticleOptions dust = this.isAllyNote() ? TRAIL_GOLD : TRAIL_PINK;
        for (int i = 0; i < 2; i++) {
            // Each particle sits a random fraction back along this tick's motion, then jitters up
            // to 0.06 on each axis.
            Vec3 p = center.m_82546_(motion.m_82490_(this.f_19796_.m_188500_()));
            this.m_9236_().m_7106_(dust,
                p.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                p.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                p.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.12,
                0.0, 0.0, 0.0);
        }
    }
}
