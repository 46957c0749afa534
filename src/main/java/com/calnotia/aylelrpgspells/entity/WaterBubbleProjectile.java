package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

/**
 * Water Bubble as a real projectile: it flies out (stopping at the range limit or its lifetime) and,
 * on hitting a living target, traps it in a sphere for the spell's prison duration, drowning it over
 * time. The server runs the prison; the client draws its effects from the synced state.
 *
 * <p>The impact goes through {@link LevelingBridge#dealSpellDamage} when the leveling mod is loaded,
 * the drowning strikes through {@link LevelingBridge#dealAlterationTickDamage}. Without it, magic
 * damage at the configured standalone power is used.
 */
public class WaterBubbleProjectile extends ThrowableProjectile {

    public static final byte STATE_FLYING = 0;

    /** Caught normally: held in place (levitation), IMPRISONED applied, burst possible. */
    public static final byte STATE_PRISON = 1;
    /** Caught but not held (boss, or IMPRISONED refused): drowning only, no IMPRISONED. */
    public static final byte STATE_DROWN_ONLY = 2;

    public static final float FLYING_RADIUS = 0.25F;
    public static final float GROW_TICKS = 5F;

    /** Ticks to rise from the anchor to the final imprisoned height (smooth levitation). */
    private static final double RISE_TICKS = 8.0;

    /** Persistent-data key marking that a bubble turned off a captive player's gravity; also read by
     *  {@link #restoreGravityIfMarked}, where no bubble instance is available. */
    private static final String GRAVITY_MARKER = "aylelrpgspells_bubble_no_gravity";

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(WaterBubbleProjectile.class, EntityDataSerializers.f_135027_);
    /** Caught entity id (prison only) so the client can render the sphere around it. */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
            SynchedEntityData.m_135353_(WaterBubbleProjectile.class, EntityDataSerializers.f_135028_);
    /** Milestone "bubble_burst" is active for this prison (drives the client burst effect). */
    private static final EntityDataAccessor<Boolean> DATA_BURST =
            SynchedEntityData.m_135353_(WaterBubbleProjectile.class, EntityDataSerializers.f_135035_);

    /**
     * Registry of active prisons keyed by the held entity (server side, weak keys). Guarantees
     * ONE bubble per target: a new bubble takes the prison over instead of duplicating it.
     */
    private static final Map<LivingEntity, WaterBubbleProjectile> PRISONS = new WeakHashMap<>();

    /** Spell level for damage and milestone gates (at least 1). */
    private int spellLevel = 1;

    private double originX, originY, originZ;
    private double rangeSq;
    private boolean originSet;

    /** Server-only prison bookkeeping (the client reacts to the entity data instead). */
    private LivingEntity prisoner;
    private LivingEntity caster;
    private boolean drownThroughLeveling;
    private double drownPerStrike;
    private int drownInterval = 10;
    private int drownStrikesTotal;
    private int drownStrikesDone;
    private int prisonAge;
    private int prisonDuration;
    /** Anchor position the prisoner is held at. */
    private double anchorX, anchorY, anchorZ;
    /** Height the bubble levitates the target to (0 = no lift). */
    private double lift;
    /** Gravity was switched off on the prisoner for levitation and must be restored on release. */
    private boolean gravityChanged;
    private boolean released;
    /** Burst at the end of a normally-caught prison (set on capture, DATA_BURST synced). */
    private boolean burstOnEnd;
    private boolean npcDemo;

    /** Client tick at which the capture was seen, for the grow animation. */
    private int clientCaptureTick = Integer.MIN_VALUE;

    /** Launch velocity replayed every tick to keep the flight straight. */
    private Vec3 flight;

    public WaterBubbleProjectile(EntityType<? extends WaterBubbleProjectile> type, Level level) {
        super(type, level);
    }

    /** Spell-cast constructor. */
    public WaterBubbleProjectile(Level level, LivingEntity shooter, int spellLevel) {
        super(ModEntities.WATER_BUBBLE.get(), shooter, level);
        this.spellLevel = Math.max(1, spellLevel);
    }

    /** Arms the flight distance limit (call right after construction, before spawning). */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_STATE, STATE_FLYING);
        this.f_19804_.m_135372_(DATA_TARGET_ID, -1);
        this.f_19804_.m_135372_(DATA_BURST, false);
    }

    public byte getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    /** Démonstration de PNJ : la bulle traverse tout, comme la boule de feu de démonstration. */
    public void setNpcDemo() {
        this.npcDemo = true;
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return !this.npcDemo && this.getState() == STATE_FLYING
                && super.m_5603_(target)
                && SpellCastManager.canAffect(this.m_19749_(), target);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().m_5776_() && this.getState() == STATE_FLYING) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity owner = this.m_19749_();
        Entity hit = result.m_82443_();
        if (hit instanceof PartEntity<?> part) {
            hit = part.getParent();
        }
        if (hit == owner || !(hit instanceof LivingEntity target) || !target.m_6084_()) {
            return;
        }
        WaterBubbleSpellDefinition spell = WaterBubbleSpellDefinition.INSTANCE;
        LivingEntity livingOwner = owner instanceof LivingEntity lo ? lo : null;
        int baseDuration = spell.getImprisonDurationTicks();
        int baseStrikes = spell.getDrownStrikeCount(baseDuration);
        // Per-strike power/ratio: the spell value split over the strike count.
        boolean throughLeveling = livingOwner != null && LevelingBridge.isLoaded();
        boolean landed;
        double perStrike;
        if (throughLeveling) {
            // Through the leveling mod; the dealt amount is reused for the drowning strikes.
            landed = LevelingBridge.dealSpellDamage(livingOwner, target, this,
                    spell.getBaseDamage(spellLevel) / baseStrikes,
                    spell.getRatioPercent(spellLevel) / baseStrikes,
                    spell.isPhysical(), spell.getElement().getId());
            perStrike = landed ? LevelingBridge.getLastSpellHitDamage() : 0.0;
        } else {
            perStrike = spell.getStandaloneDamage(spellLevel) / baseStrikes;
            landed = target.m_6469_(drownSource(livingOwner), (float) perStrike);
        }
        if (!landed || !target.m_6084_()) {
            return;
        }
        if (owner instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
        capture(spell, target, livingOwner, throughLeveling, perStrike, baseDuration);
    }

    private void capture(WaterBubbleSpellDefinition spell, LivingEntity target,
                         LivingEntity owner, boolean throughLeveling, double perStrike,
                         int baseDuration) {
        // Bosses take no lock and no IMPRISONED: they only drown.
        boolean bossMode = LevelingBridge.isBoss(target);
        int duration = 0;
        if (!bossMode) {
            // Detach the target from any mount or rider before holding it.
            target.m_8127_();
            target.m_20153_();
            MobEffectInstance applied = new MobEffectInstance(ModMobEffects.IMPRISONED.get(),
                    baseDuration, 0, false, true, true);
            boolean added = target.m_147207_(applied, owner);
            MobEffectInstance stored = target.m_21124_(ModMobEffects.IMPRISONED.get());
            if (added && stored != null) {
                duration = stored.m_19557_();
            } else {
                // Effect refused: the bubble must not hold anything, fall back to drown-only.
                bossMode = true;
            }
        }
        if (bossMode) {
            duration = LevelingBridge.scaleAlterationDuration(target, owner, baseDuration);
        }

        this.prisoner = target;
        this.caster = owner;
        this.drownThroughLeveling = throughLeveling;
        this.drownPerStrike = perStrike;
        this.drownInterval = spell.getDrownIntervalTicks();
        this.prisonDuration = Math.max(1, duration);
        // Strike #1 already happened on impact: the rest is spread over the duration.
        this.drownStrikesTotal = spell.getDrownStrikeCount(this.prisonDuration);
        this.drownStrikesDone = 1;
        this.prisonAge = 0;
        // The prisoner is held where it was caught.
        this.anchorX = target.m_20185_();
        this.anchorY = target.m_20186_();
        this.anchorZ = target.m_20189_();
        // Levitation lift: none in drown-only mode.
        this.lift = bossMode ? 0.0 : freeLift(target, spell.getLevitationHeight());
        // Burst milestone only applies to a held prisoner.
        this.burstOnEnd = !bossMode && spell.hasMilestone("bubble_burst", this.spellLevel);
        this.m_20256_(Vec3.f_82478_);
        this.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        this.f_19804_.m_135381_(DATA_BURST, this.burstOnEnd);
        this.f_19804_.m_135381_(DATA_STATE, bossMode ? STATE_DROWN_ONLY : STATE_PRISON);
        if (!bossMode) {
            // One bubble per target: this new prison takes over from any bubble already holding
            // the target, which discards itself WITHOUT releasing it.
            WaterBubbleProjectile previous = PRISONS.put(target, this);
            if (previous != null && previous != this) {
                previous.handOverTo(this);
            }
        }
        this.followTarget(target);
        this.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0,
                target.m_20189_(), SoundEvents.f_11777_, SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /**
     * Highest free lift up to the wanted height: halves the height until the raised bounding box
     * fits, 0 if none does.
     */
    private static double freeLift(LivingEntity target, double wanted) {
        if (wanted <= 0) {
            return 0.0;
        }
        AABB box = target.m_20191_();
        double lift = wanted;
        while (lift > 0.05) {
            if (target.m_9236_().m_45756_(target, box.m_82386_(0.0, lift, 0.0))) {
                return lift;
            }
            lift *= 0.5;
        }
        return 0.0;
    }

    /** Chained capture: the older bubble hands the prison over WITHOUT releasing the target. */
    private void handOverTo(WaterBubbleProjectile newer) {
        newer.gravityChanged |= this.gravityChanged;
        this.gravityChanged = false; // gravity stays off for the new bubble's hold
        this.prisoner = null;
        this.m_146870_();
    }

    @Override
    public void m_8119_() {
        if (this.getState() != STATE_FLYING) {
            if (this.m_9236_().m_5776_()) {
                this.clientPrisonTick();
            } else {
                this.serverPrisonTick();
            }
            return;
        }
        if (this.flight == null) {
            // Keep the launch velocity so the bubble flies straight at constant speed.
            this.flight = this.m_20184_();
        }
        super.m_8119_();
        if (this.getState() == STATE_FLYING && !this.m_213877_() && this.flight.m_82556_() > 1.0E-6) {
            this.m_20256_(this.flight);
        }
        if (this.m_9236_().m_5776_()) {
            this.spawnFlightTrail();
            return;
        }
        // Flight cap: the range limit plus a safety lifetime (no infinite projectile).
        if (this.getState() == STATE_FLYING && !this.m_213877_()) {
            if (this.originSet && this.m_20275_(this.originX, this.originY, this.originZ) > this.rangeSq) {
                this.m_146870_();
                return;
            }
            if (this.f_19797_ > WaterBubbleSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
                this.m_146870_();
            }
            return;
        }
    }

    /** Prison ticks (server): hold, follow the prisoner, spread the remaining strikes. */
    private void serverPrisonTick() {
        LivingEntity target = this.prisoner;
        if (target == null || target.m_213877_() || target.m_9236_() != this.m_9236_()) {
            this.m_146870_();
            return;
        }
        if (!target.m_6084_()) {
            this.endPrison();
            return;
        }
        this.prisonAge++;
        if (this.getState() == STATE_PRISON) {
            if (!target.m_21023_(ModMobEffects.IMPRISONED.get())) {
                // Dispelled / cured: the bubble breaks.
                this.endPrison();
                return;
            }
            this.hold(target);
        }
        this.followTarget(target);
        if (this.prisonAge % this.drownInterval == 0 && this.drownStrikesDone < this.drownStrikesTotal) {
            this.drownStrikesDone++;
            this.drown(target);
        }
        if (this.prisonAge >= this.prisonDuration) {
            this.endPrison();
        }
    }

    /** Normal end of the prison: burst if the milestone is on, then dissipate. */
    private void endPrison() {
        if (this.burstOnEnd) {
            this.burst();
        }
        this.m_146870_();
    }

    /**
     * Milestone "bubble_burst": damages and knocks back the living entities around the bubble when
     * it opens, at the configured share of the spell's damage.
     */
    private void burst() {
        WaterBubbleSpellDefinition spell = WaterBubbleSpellDefinition.INSTANCE;
        double radius = spell.getBurstRadius();
        double maxDmg = spell.getBurstDamagePercent() / 100.0;
        if (radius <= 0 || maxDmg <= 0) {
            return;
        }
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        LivingEntity livingOwner = this.caster != null && !this.caster.m_213877_() ? this.caster : null;
        double kbBase = spell.getBurstKnockbackStrength();
        double r2 = radius * radius;
        for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius))) {
            if (e == this.prisoner || !e.m_6084_() || e.m_5833_()
                    || !SpellCastManager.canAffect(livingOwner, e)
                    || e.m_20191_().m_82399_().m_82557_(center) > r2) {
                continue;
            }
            boolean hit;
            if (livingOwner != null && this.drownThroughLeveling) {
                hit = LevelingBridge.dealSpellDamage(livingOwner, e, this,
                        spell.getBaseDamage(this.spellLevel) * maxDmg,
                        spell.getRatioPercent(this.spellLevel) * maxDmg,
                        spell.isPhysical(), spell.getElement().getId());
            } else {
                hit = e.m_6469_(drownSource(livingOwner),
                        (float) (spell.getStandaloneDamage(this.spellLevel) * maxDmg));
            }
            if (!hit) {
                continue;
            }
            // Push away from the bubble center.
            if (kbBase > 0 && e.m_6084_()) {
                e.m_147240_(kbBase, center.f_82479_ - e.m_20185_(), center.f_82481_ - e.m_20189_());
                e.f_19864_ = true;
            }
            if (livingOwner instanceof ServerPlayer player) {
                SpellProgressionManager.onSpellHit(player, spell, e);
            }
        }
    }

    /** Smoothly levitates the prisoner to the lift height and keeps it on its anchor. */
    private void hold(LivingEntity target) {
        // Ease-out over the first ticks (no teleport-snap), then hover at the lift height.
        double k = Math.min(1.0, this.prisonAge / RISE_TICKS);
        double eased = 1.0 - (1.0 - k) * (1.0 - k);
        double holdY = this.anchorY + this.lift * eased;
        target.f_19789_ = 0.0F;
        if (target instanceof Player) {
            // Players move client-side: gravity is switched off and a corrective velocity pulls
            // them to the hold position.
            if (!target.m_20068_()) {
                target.m_20242_(true);
                target.getPersistentData().m_128379_(GRAVITY_MARKER, true);
                this.gravityChanged = true;
            }
            target.m_20334_(
                    (this.anchorX - target.m_20185_()) * 0.5,
                    (holdY - target.m_20186_()) * 0.5,
                    (this.anchorZ - target.m_20189_()) * 0.5);
            target.f_19864_ = true;
        } else {
            // The velocity is fully replaced each tick and the position set directly.
            target.m_20256_(Vec3.f_82478_);
            target.m_6034_(this.anchorX, holdY, this.anchorZ);
            // Stop the mob's pathfinding.
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }
    }

    /** The bubble stays centered on the prisoner. */
    private void followTarget(LivingEntity target) {
        this.m_6034_(target.m_20185_(),
                target.m_20186_() + target.m_20206_() / 2.0 - this.m_20206_() / 2.0,
                target.m_20189_());
    }

    /**
     * One slice of the drown damage. Through the leveling mod the strike goes through
     * {@link LevelingBridge#dealAlterationTickDamage}. Otherwise the invulnerability frames are
     * cleared so the drowning damage is not swallowed by the i-frames.
     */
    private void drown(LivingEntity target) {
        LivingEntity livingOwner = this.caster != null && !this.caster.m_213877_() ? this.caster : null;
        if (this.drownThroughLeveling) {
            LevelingBridge.dealAlterationTickDamage(livingOwner, target, this.drownPerStrike);
            return;
        }
        int previous = target.f_19802_;
        target.f_19802_ = 0;
        try {
            target.m_6469_(drownSource(livingOwner), (float) this.drownPerStrike);
        } finally {
            target.f_19802_ = previous;
        }
    }

    private DamageSource drownSource(LivingEntity livingOwner) {
        return livingOwner != null
                ? this.m_269291_().m_269104_(this, livingOwner)
                : this.m_269291_().m_269425_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Safety net: never strand a captive locked even if the bubble vanishes another way.
        if (!this.m_9236_().m_5776_()) {
            this.release();
        }
        super.m_142687_(reason);
    }

    /** Frees the prisoner once: registry entry, gravity and the IMPRISONED effect. */
    private void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        LivingEntity target = this.prisoner;
        this.prisoner = null;
        this.caster = null;
        if (target == null) {
            return;
        }
        PRISONS.remove(target, this);
        if (this.gravityChanged) {
            target.m_20242_(false);
            target.getPersistentData().m_128473_(GRAVITY_MARKER);
            this.gravityChanged = false;
        }
        if (this.getState() == STATE_PRISON && target.m_6084_()) {
            target.m_21195_(ModMobEffects.IMPRISONED.get());
        }
    }

    /** Immediately removes the bubble holding the player, if any, and restores its gravity. */
    public static void releasePrisonerNow(ServerPlayer player) {
        WaterBubbleProjectile bubble = PRISONS.get(player);
        if (bubble != null) {
            bubble.m_146870_();
        }
        restoreGravityIfMarked(player);
    }

    /** Puts the gravity back on a player a bubble had marked; does nothing without the marker. */
    public static void restoreGravityIfMarked(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(GRAVITY_MARKER)) {
            return;
        }
        // The marker is cleared before gravity is restored.
        player.getPersistentData().m_128473_(GRAVITY_MARKER);
        player.m_20242_(false);
    }

    /** The caught entity for the client-side sphere rendering. */
    public LivingEntity getClientPrisoner() {
        int id = this.f_19804_.m_135370_(DATA_TARGET_ID);
        if (id < 0) {
            return null;
        }
        return this.m_9236_().m_6815_(id) instanceof LivingEntity living ? living : null;
    }

    /** Ticks since the client saw the capture; GROW_TICKS (fully grown) if it never did. */
    public float getClientPrisonAge(float partialTicks) {
        if (this.clientCaptureTick == Integer.MIN_VALUE) {
            return GROW_TICKS;
        }
        return this.f_19797_ - this.clientCaptureTick + partialTicks;
    }

    /** Bubble radius around a target (loosely wrapping its bbox). */
    public static float prisonRadius(LivingEntity target) {
        return Math.max(target.m_20205_(), target.m_20206_()) * 0.55F + 0.3F;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (this.m_9236_().m_5776_() && DATA_STATE.equals(key) && this.getState() != STATE_FLYING
                && this.clientCaptureTick == Integer.MIN_VALUE) {
            this.clientCaptureTick = this.f_19797_;
            LivingEntity prisoner = this.getClientPrisoner();
            if (prisoner != null) {
                // Froth "pop" the instant the bubble wraps around the target.
                splashAround(prisoner.m_20182_().m_82520_(0.0, prisoner.m_20206_() / 2.0, 0.0),
                        prisonRadius(prisoner) * 0.7F, 18);
            }
        }
    }

    @Override
    public AABB m_6921_() {
        // Once imprisoned the sphere wraps the target, so the culling box is widened.
        return this.getState() == STATE_FLYING
                ? super.m_6921_()
                : this.m_20191_().m_82400_(3.0);
    }

    // ----------------------- Client particle & sound effects -----------------------

    /** Foam and light water colors of the bubble particles. */
    private static final DustParticleOptions FOAM = new DustParticleOptions(new Vector3f(0.87F, 0.97F, 1.0F), 0.8F);
    private static final DustParticleOptions LIGHT_WATER = new DustParticleOptions(new Vector3f(0.62F, 0.91F, 1.0F), 0.9F);

    private void spawnFlightTrail() {
        if ((this.f_19797_ % 2) != 0) {
            return;
        }
        Vec3 c = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        this.m_9236_().m_7106_(LIGHT_WATER,
                c.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                c.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                c.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                0.0, -0.03, 0.0);
        if (this.f_19796_.m_188501_() < 0.3F) {
            this.m_9236_().m_7106_(ParticleTypes.f_123772_, c.f_82479_, c.f_82480_, c.f_82481_, 0.0, 0.02, 0.0);
        }
    }

    /** Imprisoned state: rising bubbles inside the sphere, foam burst at each drowning tick. */
    private void clientPrisonTick() {
        LivingEntity prisoner = this.getClientPrisoner();
        if (prisoner == null) {
            return;
        }
        int age = (int) this.getClientPrisonAge(0.0F);
        int drownInterval = WaterBubbleSpellDefinition.INSTANCE.getDrownIntervalTicks();
        boolean bossMode = this.getState() == STATE_DROWN_ONLY;
        double headY = prisoner.m_20186_() + prisoner.m_20206_() * 0.85;
        // Drowning sound + foam burst on the drowning tick.
        if (age > 0 && (age % drownInterval) == 0) {
            this.m_9236_().m_7785_(prisoner.m_20185_(), headY, prisoner.m_20189_(),
                    SoundEvents.f_11773_, SoundSource.PLAYERS,
                    0.9F, 0.9F + this.f_19796_.m_188501_() * 0.2F, false);
            for (int i = 0; i < 10; i++) {
                this.m_9236_().m_7106_(i % 2 == 0 ? ParticleTypes.f_123772_ : FOAM,
                        prisoner.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * prisoner.m_20205_(),
                        headY + this.f_19796_.m_188500_() * 0.3,
                        prisoner.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * prisoner.m_20205_(),
                        (this.f_19796_.m_188500_() - 0.5) * 0.04,
                        0.08 + this.f_19796_.m_188500_() * 0.06,
                        (this.f_19796_.m_188500_() - 0.5) * 0.04);
            }
        }
        // Steady rising bubbles filling the sphere (denser in drown-only mode).
        int trailInterval = bossMode ? 2 : 4;
        if ((this.f_19797_ % trailInterval) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123772_,
                    prisoner.m_20185_() + (this.f_19796_.m_188500_() - 0.5) * prisoner.m_20205_(),
                    prisoner.m_20186_() + this.f_19796_.m_188500_() * prisoner.m_20206_(),
                    prisoner.m_20189_() + (this.f_19796_.m_188500_() - 0.5) * prisoner.m_20205_(),
                    0.0, 0.05, 0.0);
        }
    }

    /** Client-side pop when the bubble goes away: sounds, splash, and the big burst if enabled. */
    @Override
    public void m_142036_() {
        super.m_142036_();
        Level level = this.m_9236_();
        if (!level.m_5776_()) {
            return;
        }
        LivingEntity prisoner = this.getState() == STATE_PRISON ? this.getClientPrisoner() : null;
        Vec3 center = prisoner != null
                ? prisoner.m_20182_().m_82520_(0.0, prisoner.m_20206_() / 2.0, 0.0)
                : this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);
        float radius = prisoner != null ? prisonRadius(prisoner) : FLYING_RADIUS;
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11773_, SoundSource.PLAYERS, 1.0F, prisoner != null ? 0.7F : 1.3F, false);
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11917_, SoundSource.PLAYERS, prisoner != null ? 0.6F : 0.3F, 1.2F, false);
        // Spherical splash around the bubble.
        splashAround(center, radius, prisoner != null ? 60 : 14);
        // Burst milestone: big ring burst around the prisoner.
        if (prisoner != null && this.f_19804_.m_135370_(DATA_BURST)) {
            bigBurst(center, (float) WaterBubbleSpellDefinition.INSTANCE.getBurstRadius());
        }
    }

    /** Mid-blue spray of the big burst. */
    private static final DustParticleOptions MID_WATER =
            new DustParticleOptions(new Vector3f(0.25F, 0.71F, 0.94F), 1.1F);

    /**
     * Burst near the prisoner's feet: splashes fanning outward on a ring, plus spray at the burst
     * radius.
     */
    private void bigBurst(Vec3 center, float radius) {
        Level level = this.m_9236_();
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12278_, SoundSource.PLAYERS, 0.7F, 1.1F, false);
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11773_, SoundSource.PLAYERS, 1.2F, 0.6F, false);
        splashAround(center, radius * 0.6F, 50);
        double feetY = center.f_82480_ - 0.9;
        LivingEntity prisoner = this.getClientPrisoner();
        if (prisoner != null) {
            feetY = prisoner.m_20186_() - 0.8;
        }
        int pulses = 40;
        for (int i = 0; i < pulses; i++) {
            double angle = 2 * Math.PI * i / pulses;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double speed = 0.25 + this.f_19796_.m_188500_() * 0.2;
            level.m_7106_(ParticleTypes.f_123769_,
                    center.f_82479_ + dx * 0.5, feetY + 0.2, center.f_82481_ + dz * 0.5,
                    dx * speed, 0.0, dz * speed);
            level.m_7106_(i % 2 == 0 ? MID_WATER : LIGHT_WATER,
                    center.f_82479_ + dx * radius, feetY + 0.15, center.f_82481_ + dz * radius,
                    0.0, 0.02, 0.0);
        }
    }

    /** Spherical splash: foam and water particles thrown outward from a sphere around the center. */
    private void splashAround(Vec3 center, float radius, int count) {
        Level level = this.m_9236_();
        for (int i = 0; i < count; i++) {
            double theta = this.f_19796_.m_188500_() * 2 * Math.PI;
            // Upward bias so the splash reads like a water dome over the mob.
            double phi = this.f_19796_.m_188500_() * 1.6 - 0.6;
            double ring = Math.sqrt(Math.max(0.0, 1 - phi * phi));
            double dx = Math.cos(theta) * ring;
            double dy = phi;
            double dz = Math.sin(theta) * ring;
            double speed = 0.12 + this.f_19796_.m_188500_() * 0.15;
            level.m_7106_(i % 3 == 0 ? FOAM : LIGHT_WATER,
                    center.f_82479_ + dx * radius, center.f_82480_ + dy * radius, center.f_82481_ + dz * radius,
                    dx * speed, dy * speed + 0.05, dz * speed);
            if (i % 4 == 0) {
                level.m_7106_(ParticleTypes.f_123769_,
                        center.f_82479_ + dx * radius, center.f_82480_ + dy * radius, center.f_82481_ + dz * radius,
                        dx * speed, 0.0, dz * speed);
            }
        }
    }
}
