/*
 * Flies a spell projectile whose behaviour is chosen by npcMode and by the ISpellDefinition looked
 * up from its synced spell id. Each m_8119_ first steers toward the locked target. On the client
 * it then only draws the dust trail; on the server it ends the flight when an execute target is
 * lost, when the ball leaves the range set by setRange, or when the spell's lifetime runs out.
 * m_5603_ filters which entities count. m_5790_ and m_8060_ handle entity and block results,
 * dealing damage through strike and explode for player casts, and m_6532_ broadcasts the impact
 * and removes the ball on the server.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.FireballSpellDefinition;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The fire-element spell projectile, animated with GeckoLib and leaving a
 * particle trail. It can home in on a locked-on target and splashes damage
 * around its impact point.
 */
public class FireballProjectile extends ThrowableProjectile implements GeoEntity, SpellProjectileLauncher.Homing {

    public static final float SHOOT_POWER = 0.7F;

    /**
     * Keys used by m_7380_ and m_7378_; the origin, range and NpcMode keys are written only in
     * some cases, so loading checks for them.
     */
    private static final String NBT_SPELL = "SpellId";
    private static final String NBT_LEVEL = "SpellLevel";
    private static final String NBT_ORIGIN_X = "OriginX";
    private static final String NBT_ORIGIN_Y = "OriginY";
    private static final String NBT_ORIGIN_Z = "OriginZ";
    private static final String NBT_RANGE = "Range";
    private static final String NBT_NPC_MODE = "NpcMode";

    /**
     * Synced so that client-side getSpell, used by spawnTrail and isLarge, resolves the same
     * definition as the server.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_ID =
            SynchedEntityData.m_135353_(FireballProjectile.class, EntityDataSerializers.f_135030_);
    /**
     * Holds the homing target's id, -1 meaning none; being synced lets the client-side steer call
     * in m_8119_ see the same target as the server.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED_ID =
            SynchedEntityData.m_135353_(FireballProjectile.class, EntityDataSerializers.f_135028_);

    /**
     * Level passed to every per-level spell query; clamped to at least 1 in the constructor and on
     * load.
     */
    private int spellLevel = 1;
    private double originX;
    private double originY;
    private double originZ;
    /**
     * Stored squared so m_8119_ can compare against a squared distance without a root; meaningful
     * only while originSet is true.
     */
    private double rangeSq;
    /**
     * False until setRange receives a positive range; while false the range check is skipped and
     * no origin is saved.
     */
    private boolean originSet;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Player cast: hits qualifying entities and explodes. */
    public static final byte NPC_NONE = 0;
    /** NPC-fired: executes the locked-on hostile on hit. */
    public static final byte NPC_EXECUTE = 1;
    /** Demo: passes through everything. */
    public static final byte NPC_DEMO = 2;

    public FireballProjectile(EntityType<? extends FireballProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Stores the spell id in synced data and clamps the level, so 0 or -3 becomes level 1.
     */
    public FireballProjectile(Level level, LivingEntity shooter, String spellId, int spellLevel) {
        super(ModEntities.FIREBALL_PROJECTILE.get(), shooter, level);
        this.f_19804_.m_135381_(DATA_SPELL_ID, spellId);
        this.spellLevel = Math.max(1, spellLevel);
    }

    /**
     * Plain field rather than synced data, so a value set on one side is not sent to the other; it
     * persists only through NpcMode in m_7380_.
     */
    private byte npcMode = NPC_NONE;

    public void setNpcMode(byte npcMode) {
        this.npcMode = npcMode;
    }

    public byte getNpcMode() {
        return npcMode;
    }

    public String getSpellId() {
        return this.f_19804_.m_135370_(DATA_SPELL_ID);
    }

    /**
     * A range of 0 or less turns the limit off. For example, a range of 20 gives rangeSq 400, so
     * the ball is removed once its squared distance from the origin passes 400.
     */
    public void setRange(net.minecraft.world.phys.Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    public ISpellDefinition getSpell() {
        return SpellRegistry.get(getSpellId());
    }

    /**
     * True only when the resolved spell is a FireballSpellDefinition reporting a large projectile;
     * any other or missing spell gives the small trail.
     */
    public boolean isLarge() {
        return getSpell() instanceof FireballSpellDefinition fire && fire.hasLargeProjectile();
    }

    // ======================================================================
    // Entity data: spell id + locked-on target
    // ======================================================================

    @Override
    protected void m_8097_() {
        // -1 marks no lock-on and is handed unchanged to SpellProjectileLauncher by lockedTarget.
        this.f_19804_.m_135372_(DATA_SPELL_ID, "fireball");
        this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Stores the target's m_19879_ integer rather than a reference so it fits the synced int
        // slot; lockedTarget resolves it again on every call.
        this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
    }

    @Override
    protected float m_7139_() {
        return 0.0F;
    }

    // ======================================================================
    // Hits
    // ======================================================================

    @Override
    protected void m_6532_(HitResult result) {
        // sendImpactPacket and the removal both do nothing on the m_5776_ side, so the client only
        // runs super here.
        super.m_6532_(result);
        sendImpactPacket();
        if (!this.m_9236_().m_5776_()) {
            this.m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Demo balls never register an entity hit.
        if (this.npcMode == NPC_DEMO) {
            return false; // demo balls pass through everything
        }
        // Execute mode needs a resolvable lock-on target; without one nothing is hittable, and
        // canHitLocked then decides which entities count.
        if (this.npcMode == NPC_EXECUTE) {
            LivingEntity locked = lockedTarget();
            return locked != null && super.m_5603_(entity)
                    && SpellProjectileLauncher.canHitLocked(locked, entity);
        }
        // Player casts also require SpellCastManager.canAffect for the owner; lockedTarget may be
        // null here and is passed to canHitLocked as is.
        return super.m_5603_(entity)
                && SpellCastManager.canAffect(this.m_19749_(), entity)
                && SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        Entity owner = this.m_19749_();
        // Touching its own owner does nothing: no damage and no removal in this method.
        if (result.m_82443_() == owner) {
            return;
        }
        if (this.npcMode != NPC_NONE) {
            // A PartEntity hit is redirected to its parent so the execution applies to the whole
            // mob.
            Entity hit = result.m_82443_() instanceof PartEntity<?> part ? part.getParent() : result.m_82443_();
            // Only execute mode with a living owner and a living victim calls the bridge; every
            // NPC mode removes the ball after any entity hit without dealing spell damage.
            if (this.npcMode == NPC_EXECUTE && owner instanceof LivingEntity npc && hit instanceof LivingEntity victim) {
                com.calnotia.aylelrpgspells.compat.LevelingBridge.executeHostileByNpc(npc, this, victim);
            }
            this.m_146870_();
            return;
        }

        ISpellDefinition spell = getSpell();
        // An id with no registered definition removes the ball without damage.
        if (spell == null) {
            this.m_146870_();
            return;
        }
        // The struck entity takes full damage (factor 1.0) and is then passed to explode, whose
        // loop skips it so it is not hit twice.
        LivingEntity directTarget = result.m_82443_() instanceof LivingEntity living ? living : null;
        if (directTarget != null) {
            strike(spell, owner, directTarget, 1.0);
        }
        explode(spell, owner, result.m_82450_(), directTarget);
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // No removal here; the m_6532_ override removes the ball after super returns.
        super.m_8060_(result);
        if (this.m_9236_().m_5776_()) {
            return;
        }
        // NPC and demo balls cause no splash on blocks.
        if (this.npcMode != NPC_NONE) {
            return;
        }
        ISpellDefinition spell = getSpell();
        if (spell != null) {
            explode(spell, this.m_19749_(), result.m_82450_(), null);
        }
    }

    /** One damage event at the given fraction of the spell's per-level damage. */
    private void strike(ISpellDefinition spell, Entity owner, LivingEntity target, double damageFactor) {
        // When the owner is a LivingEntity and LevelingBridge is loaded, base damage and ratio are
        // both scaled by damageFactor. Otherwise a DamageSource is used, tied to the owner when
        // there is one, and standalone damage is scaled the same way. For example, standalone 10
        // at factor 0.4 deals 4.0.
        boolean hit;
        if (owner instanceof LivingEntity caster && com.calnotia.aylelrpgspells.compat.LevelingBridge.isLoaded()) {
            hit = com.calnotia.aylelrpgspells.compat.LevelingBridge.dealSpellDamage(caster, target, this,
                    spell.getBaseDamage(spellLevel) * damageFactor,
                    spell.getRatioPercent(spellLevel) * damageFactor,
                    spell.isPhysical(),
                    spell.getElement().getId());
        } else {
            net.minecraft.world.damagesource.DamageSource source = owner != null
                    ? this.m_269291_().m_269104_(this, owner)
                    : this.m_269291_().m_269425_();
            hit = target.m_6469_(source, (float) (spell.getStandaloneDamage(spellLevel) * damageFactor));
        }
        // Burn and progression both need the damage call to return true, so a hit that returns
        // false applies neither.
        if (hit && spell.hasMilestone("burn", spellLevel)) {
            burn(spell, owner, target);
        }
        // Only ServerPlayer owners gain progression; NPC and ownerless hits skip it.
        if (hit && owner instanceof net.minecraft.server.level.ServerPlayer castingPlayer) {
            com.calnotia.aylelrpgspells.handler.SpellProgressionManager.onSpellHit(castingPlayer, spell, target);
        }
    }

    /** Afterburn: through the leveling bridge when loaded, otherwise plain fire. */
    private void burn(ISpellDefinition spell, Entity owner, LivingEntity target) {
        int duration = spell.getBurnDurationTicks();
        // No burn for a non-positive duration or when m_6084_ is false for the target.
        if (duration <= 0 || !target.m_6084_()) {
            return;
        }
        if (owner instanceof LivingEntity caster && com.calnotia.aylelrpgspells.compat.LevelingBridge.isLoaded()) {
            // The bridge turns the spell's percent per second into damage for this caster and
            // target, then applies it for the full duration in ticks.
            double perSecond = com.calnotia.aylelrpgspells.compat.LevelingBridge.computePowerBasedAlterationDamage(
                    caster, target, spell.getBurnDamagePercentPerSecond(), false);
            com.calnotia.aylelrpgspells.compat.LevelingBridge.applyBurn(caster, target, perSecond, duration);
        } else {
            // Converts ticks to whole seconds, rounding up with a minimum of 1: 30 ticks gives
            // (30+19)/20 = 2, and 1 tick gives 1.
            target.m_20254_(Math.max(1, (duration + 19) / 20));
        }
    }

    private void explode(ISpellDefinition spell, Entity owner, net.minecraft.world.phys.Vec3 center, LivingEntity directTarget) {
        double radius = spell.getSplashRadius();
        double percent = spell.getSplashDamagePercent();
        // Splash is off when either the radius or the percent is zero or less.
        if (radius <= 0 || percent <= 0) {
            return;
        }
        double radiusSq = radius * radius;
        // Candidates come from a cube around the centre and are narrowed by the sphere check
        // below.
        net.minecraft.world.phys.AABB zone = new net.minecraft.world.phys.AABB(center, center).m_82400_(radius);
        for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, zone)) {
            // Skips the directly struck entity, dead or m_5833_ entities, and anything the owner
            // may not affect.
            if (other == directTarget || !other.m_6084_() || other.m_5833_()
                    || !SpellCastManager.canAffect(owner, other)) {
                continue;
            }
            // Measured from each bounding box's centre. With radius 3, a box centred 2 away on
            // every axis is inside the cube but about 3.46 from the impact point, so it is
            // skipped.
            if (other.m_20191_().m_82399_().m_82557_(center) > radiusSq) {
                continue; // outside the spherical blast, not the box
            }
            // The percent becomes a factor, so 50 gives 0.5 of a direct hit; burn and progression
            // follow the same strike rules.
            strike(spell, owner, other, percent / 100.0);
        }
    }

    /**
     * Targets clients within 64 of the ball in the same level, with the effect placed at half the
     * ball's height.
     */
    private void sendImpactPacket() {
        // Tells nearby clients to play the impact effect
        if (this.m_9236_().m_5776_()) {
            return;
        }
        com.calnotia.aylelrpgspells.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.NEAR.with(() ->
                        new net.minecraftforge.network.PacketDistributor.TargetPoint(
                                this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0, this.m_9236_().m_46472_())),
                new com.calnotia.aylelrpgspells.network.SpellImpactPacket(
                        getSpellId(), this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0, this.m_20189_()));
    }

    // ======================================================================
    // Flight + particle trail
    // ======================================================================

    @Override
    public void m_8119_() {
        // Steering runs before super so this tick's movement uses the new velocity; a null from
        // steer keeps the current motion.
        Vec3 homing = SpellProjectileLauncher.steer(this, lockedTarget(), this.m_20184_());
        if (homing != null) {
            this.m_20256_(homing);
        }
        super.m_8119_();
        // The client only draws particles; every removal rule below runs on the server.
        if (this.m_9236_().m_5776_()) {
            spawnTrail();
            return;
        }
        // The target is rechecked every tick, so an execute ball dies as soon as its target can no
        // longer be resolved.
        if (this.npcMode == NPC_EXECUTE && lockedTarget() == null) {
            this.m_146870_(); // target vanished — the ball dies
            return;
        }
        if (originSet && this.m_20275_(originX, originY, originZ) > rangeSq) {
            // Only demo balls show the impact effect when they fade out at the range limit.
            if (this.npcMode == NPC_DEMO) {
                sendImpactPacket();
            }
            this.m_146870_();
            return;
        }
        ISpellDefinition spell = getSpell();
        // Uses the spell's lifetime, or 200 ticks when the id no longer resolves.
        int maxTicks = spell != null ? spell.getProjectileLifetimeTicks() : 200;
        if (this.f_19797_ > maxTicks) {
            this.m_146870_();
        }
    }

    private void spawnTrail() {
        ISpellDefinition spell = getSpell();
        if (spell == null) {
            return;
        }
        // Large balls get fewer but bigger embers plus a spinning ring.
        boolean large = isLarge();
        // Alpha is masked off before the channels are split; for example, 0xFF8020 gives r 1.0, g
        // about 0.50 and b about 0.13.
        int rgb = spell.getElement().getColor() & 0x00FFFFFF;
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;

        // Light moves each channel 75 percent of the way toward 1, and dark scales it by 0.55;
        // with r 0.2, light is 0.8 and dark is 0.11.
        Vector3f light = new Vector3f(r + (1.0F - r) * 0.75F, g + (1.0F - g) * 0.75F, b + (1.0F - b) * 0.75F);
        Vector3f mid = new Vector3f(r, g, b);
        Vector3f dark = new Vector3f(r * 0.55F, g * 0.55F, b * 0.55F);

        Vec3 motion = this.m_20184_();
        Vec3 center = this.m_20182_().m_82520_(0.0, this.m_20206_() / 2.0, 0.0);

        // embers trailing behind the ball
        int embers = large ? 2 : 3;
        for (int i = 0; i < embers; i++) {
            // A value in [0,1) places each ember up to one full motion step behind the centre,
            // before a jitter of at most 0.075 per axis.
            double back = this.f_19796_.m_188500_();
            Vec3 p = center.m_82546_(motion.m_82490_(back));
            float tone = this.f_19796_.m_188501_();
            // Gives roughly 30 percent light, 45 percent mid and 25 percent dark embers.
            Vector3f color = tone < 0.3F ? light : (tone < 0.75F ? mid : dark);
            float size = large ? 1.1F + this.f_19796_.m_188501_() * 0.3F : 0.6F + this.f_19796_.m_188501_() * 0.3F;
            this.m_9236_().m_7106_(new DustParticleOptions(color, size),
                    p.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    p.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    p.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.15,
                    0.0, 0.02, 0.0);
        }
        // Adds one extra centre particle on about 35 percent of ticks for large balls and 15
        // percent for small ones.
        if (this.f_19796_.m_188501_() < (large ? 0.35F : 0.15F)) {
            this.m_9236_().m_7106_(ParticleTypes.f_123762_, center.f_82479_, center.f_82480_, center.f_82481_, 0.0, 0.01, 0.0);
        }

        // large balls also spin a bright spiral ring perpendicular to their flight
        if (large && motion.m_82556_() >= 1.0E-6) {
            Vec3 axis = motion.m_82541_();
            // Crossing with world up gives a perpendicular axis; when the ball flies straight up
            // or down that product vanishes, so the x axis is used instead.
            Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1.0E-6) {
                side = axis.m_82537_(new Vec3(1, 0, 0));
            }
            side = side.m_82541_();
            Vec3 up = axis.m_82537_(side).m_82541_();
            // The ring advances 1.3 radians per tick, and its two points are π apart at radius
            // 0.45, so they sit on opposite sides of the ball.
            double angle = this.f_19797_ * 1.3;
            for (int k = 0; k < 2; k++) {
                double a = angle + k * Math.PI;
                Vec3 p = center.m_82549_(side.m_82490_(Math.cos(a) * 0.45)).m_82549_(up.m_82490_(Math.sin(a) * 0.45));
                this.m_9236_().m_7106_(new DustParticleOptions(light, 0.8F), p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
            }
        }
    }

    // ======================================================================
    // NBT
    // ======================================================================

    @Override
    public void m_7380_(CompoundTag tag) {
        // The lock-on id is not saved, so a reloaded ball starts at -1 and does not home.
        super.m_7380_(tag);
        tag.m_128359_(NBT_SPELL, getSpellId());
        tag.m_128405_(NBT_LEVEL, spellLevel);
        if (originSet) {
            tag.m_128347_(NBT_ORIGIN_X, originX);
            tag.m_128347_(NBT_ORIGIN_Y, originY);
            tag.m_128347_(NBT_ORIGIN_Z, originZ);
            // Saves the unsquared range, which m_7378_ passes back through setRange.
            tag.m_128347_(NBT_RANGE, Math.sqrt(rangeSq));
        }
        if (npcMode != NPC_NONE) {
            tag.m_128344_(NBT_NPC_MODE, npcMode);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Every key is optional: a missing spell id or level keeps the current value, and a
        // missing range leaves the limit off.
        if (tag.m_128441_(NBT_SPELL)) {
            this.f_19804_.m_135381_(DATA_SPELL_ID, tag.m_128461_(NBT_SPELL));
        }
        if (tag.m_128441_(NBT_LEVEL)) {
            this.spellLevel = Math.max(1, tag.m_128451_(NBT_LEVEL));
        }
        if (tag.m_128441_(NBT_RANGE)) {
            setRange(new Vec3(tag.m_128459_(NBT_ORIGIN_X), tag.m_128459_(NBT_ORIGIN_Y), tag.m_128459_(NBT_ORIGIN_Z)),
                    tag.m_128459_(NBT_RANGE));
        }
        // Read unconditionally; the key is written only for non-zero modes, so a save without it
        // is meant to restore NPC_NONE.
        npcMode = tag.m_128445_(NBT_NPC_MODE);
    }

    // ======================================================================
    // GeckoLib
    // ======================================================================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller that loops the "idle" animation with a transition length of 0.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            state.getController().setAnimation(RawAnimation.begin().thenLoop("idle"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
