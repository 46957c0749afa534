/*
 * Keeps at most one companion mob per owner for the Soul Rip spell. summonOrRefresh spawns it
 * beside the caster, or renews the soul that owner already has, and registers it in a static
 * ACTIVE map keyed by the owner's UUID. onLivingHurt uses that map to point the soul at whatever
 * the owner hurts and at whoever hurts the owner. On each server tick the soul dissipates once its
 * owner is gone or its timer runs out, rescales its health from the owner now and then, and
 * teleports back when it strays too far. Its AI step follows the owner or closes in on a target
 * and schedules a delayed claw strike. For the first SPAWN_TICKS ticks of its life it only plays
 * its spawn animation and refuses most damage.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.calnotia.aylelrpgspells.spell.builtin.SoulRipSpellDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class ChainedSoulEntity extends PathfinderMob implements GeoEntity {

    /**
     * Counted against this entity's own tick counter f_19797_, which starts at zero, so the spawn
     * phase is ticks 0 to 29 of a new soul. A refreshed soul is past it and never re-enters it.
     */
    public static final int SPAWN_TICKS = 30;
    /**
     * Delay in ticks between starting a claw animation and dealing its damage, capped at half the
     * attack interval.
     */
    private static final int CLAW_HIT_TICK = 6;
    /**
     * Used when LevelingBridge reports no positive attack interval.
     */
    private static final int STANDALONE_CLAW_INTERVAL_TICKS = 20;
    private static final int STATS_REFRESH_TICKS = 100;

    /**
     * Pathing starts beyond 4.5 blocks and stops inside 2.5. Between the two bands the current
     * path is kept, so the soul does not start and stop at one edge.
     */
    private static final double FOLLOW_START = 4.5;
    private static final double FOLLOW_STOP = 2.5;
    private static final double LEASH_FROM_OWNER = 24.0;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.chained_soul.idle");
    private static final RawAnimation SPAWN =
            RawAnimation.begin().thenPlay("animation.chained_soul.spawn");
    private static final RawAnimation CLAW_RIGHT =
            RawAnimation.begin().thenPlay("animation.chained_soul.claw_right");
    private static final RawAnimation CLAW_LEFT =
            RawAnimation.begin().thenPlay("animation.chained_soul.claw_left");

    /**
     * Owner entity id in synced data, -1 until set, so the renderer side can look it up through
     * getOwnerEntityId.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(ChainedSoulEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced spell level. Every write clamps it to at least 1, and the default in m_8097_ is also
     * 1.
     */
    private static final EntityDataAccessor<Integer> DATA_SPELL_LEVEL =
            SynchedEntityData.m_135353_(ChainedSoulEntity.class, EntityDataSerializers.f_135028_);

    /**
     * One live soul per owner UUID, written only on the server side. Entries are removed by the
     * removal hook and cleared when the server stops. activeOf also skips entries whose soul has
     * already been removed.
     */
    private static final Map<UUID, ChainedSoulEntity> ACTIVE = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Set only by summonOrRefresh. A soul created any other way keeps a null owner, so
     * ownerPresent is false and its first server tick dissipates it.
     */
    private LivingEntity owner;
    private UUID ownerId;
    /**
     * Absolute value of f_19797_ at which the soul dissipates.
     */
    private int expiresAtTick;
    private int clawReadyTick;
    /**
     * A value of -1 means no claw is pending. Otherwise it holds the tick at which the pending
     * claw lands.
     */
    private int clawHitTick = -1;
    private boolean nextClawLeft;
    /**
     * Target captured when the swing starts. The hit goes to this entity even if the current
     * target has changed since.
     */
    private LivingEntity clawTarget;

    public ChainedSoulEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    /**
     * The 20.0 set for Attributes.f_22276_ is only a starting value: applyStats reads that
     * attribute as maxHealth and replaces its base with a share of the owner's.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // Only a FloatGoal is registered. Chasing, following and clawing are all driven by hand in
        // m_8024_.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Runs only on the server side. A live soul in the owner's level is refreshed in place. A soul
     * in another level is discarded and a new one is spawned next to the owner.
     */
    public static void summonOrRefresh(LivingEntity owner, int spellLevel) {
        if (owner.m_9236_().m_5776_()) {
            return;
        }
        SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;
        ChainedSoulEntity current = activeOf(owner.m_20148_());
        if (current != null && current.m_9236_() == owner.m_9236_()) {
            current.f_19804_.m_135381_(DATA_SPELL_LEVEL, Math.max(1, spellLevel));
            // The refresh counts from the soul's current age, with no spawn offset. For example,
            // at tick 500 with a 400-tick duration, the soul now expires at tick 900.
            current.expiresAtTick = current.f_19797_ + spell.getChainedSoulDurationTicks();
            // A full apply resets health to the new maximum, so a refresh also heals the soul.
            current.applyStats(true);
            current.triggerAnim("action", "spawn");
            if (current.m_9236_() instanceof ServerLevel server) {
                server.m_8767_(ParticleTypes.f_123746_,
                        current.m_20185_(), current.m_20186_() + 1.2, current.m_20189_(),
                        14, 0.4, 0.6, 0.4, 0.04);
            }
            current.m_9236_().m_6263_(null, current.m_20185_(), current.m_20186_(), current.m_20189_(),
                    SoundEvents.f_11794_, SoundSource.PLAYERS, 1.0F, 0.7F);
            return;
        }
        if (current != null) {
            current.m_146870_();
        }
        Level level = owner.m_9236_();
        ChainedSoulEntity soul = new ChainedSoulEntity(ModEntities.CHAINED_SOUL.get(), level);
        // Pitch is passed as 0, so the look vector is horizontal. The soul is placed 1.8 blocks
        // ahead of the owner and one block sideways, along that vector rotated a quarter turn
        // about the vertical axis and negated.
        Vec3 look = Vec3.m_82498_(0.0F, owner.m_146908_());
        Vec3 at = owner.m_20182_()
                .m_82549_(look.m_82490_(1.8))
                .m_82549_(look.m_82524_(1.5707964F).m_82490_(-1.0));
        soul.m_7678_(at.f_82479_, owner.m_20186_(), at.f_82481_, owner.m_146908_(), 0.0F);
        soul.f_20883_ = owner.m_146908_();
        soul.f_20885_ = owner.m_146908_();
        soul.owner = owner;
        soul.ownerId = owner.m_20148_();
        soul.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        soul.f_19804_.m_135381_(DATA_SPELL_LEVEL, Math.max(1, spellLevel));
        // A new entity's age starts at zero, so its lifetime is the spell duration plus the 30
        // spawn ticks, and its first claw cannot start before tick 30.
        soul.expiresAtTick = SPAWN_TICKS + spell.getChainedSoulDurationTicks();
        soul.clawReadyTick = SPAWN_TICKS;
        LevelingBridge.markAsSummon(soul, owner.m_20148_());
        soul.applyStats(true);
        level.m_7967_(soul);
        ACTIVE.put(owner.m_20148_(), soul);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12404_,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11794_, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Returns null both when no soul is registered and when the registered soul has been removed,
     * so callers never see a stale soul.
     */
    public static ChainedSoulEntity activeOf(UUID ownerId) {
        ChainedSoulEntity soul = ACTIVE.get(ownerId);
        return soul != null && !soul.m_213877_() ? soul : null;
    }

    /**
     * Does nothing if the soul is already removed or its level is not a ServerLevel. Otherwise it
     * plays smoke, particles and sounds at mid-height and then removes itself.
     */
    public void dissipate() {
        if (m_213877_()) {
            return;
        }
        if (m_9236_() instanceof ServerLevel server) {
            double cy = m_20186_() + m_20206_() * 0.5;
            server.m_8767_((SimpleParticleType) ModParticles.SOUL_SMOKE.get(), m_20185_(), cy, m_20189_(), 22, 0.45, 0.8, 0.45, 0.02);
            server.m_8767_(ParticleTypes.f_123746_, m_20185_(), cy, m_20189_(), 12, 0.4, 0.7, 0.4, 0.03);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 0.6F);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11743_, SoundSource.PLAYERS, 0.8F, 0.8F);
            m_146870_();
        }
    }

    /**
     * The two-argument remove drops the entry only if it still maps to this soul, so a soul
     * removed late cannot evict a newer soul registered for the same owner.
     */
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        if (!m_9236_().m_5776_() && ownerId != null) {
            ACTIVE.remove(ownerId, this);
        }
    }

    public int getSpellLevel() {
        return f_19804_.m_135370_(DATA_SPELL_LEVEL);
    }

    public int getOwnerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ID);
    }

    /**
     * The owner must be alive, not removed, and in the very same Level object as the soul.
     */
    private boolean ownerPresent() {
        return owner != null && owner.m_6084_() && !owner.m_213877_() && owner.m_9236_() == m_9236_();
    }

    /**
     * Without an owner nothing is applied. Max health becomes the owner's max health times the
     * level's fraction, at least 1. A full apply sets health to that maximum. A partial apply
     * keeps the old health ratio: a soul at 6 of 12 whose new maximum is 10 ends at 5. Changes
     * under 0.01 are not written.
     */
    private void applyStats(boolean full) {
        if (owner == null) {
            return;
        }
        double fraction = SoulRipSpellDefinition.INSTANCE.getChainedSoulStatsFraction(getSpellLevel());
        if (owner instanceof Player player) {
            LevelingBridge.applySummonStatsFromOwner(this, player, fraction);
        }
        AttributeInstance maxHealth = m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }
        double wanted = Math.max(1.0, owner.m_21233_() * fraction);
        // The ratio is read before the base value changes. A zero maximum would divide by zero, so
        // it falls back to 1.
        float ratio = (full || m_21233_() <= 0.0F) ? 1.0F : m_21223_() / m_21233_();
        if (Math.abs(maxHealth.m_22115_() - wanted) > 0.01) {
            maxHealth.m_22100_(wanted);
        }
        if (full || Math.abs(m_21223_() - ratio * m_21233_()) > 0.01) {
            m_21153_(ratio * m_21233_());
        }
    }

    public boolean isSpawning() {
        return f_19797_ < SPAWN_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().m_5776_()) {
            // On the client side only the renderer's per-tick hook runs. All of the following
            // logic is server-side.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChainedSoulRenderer.clientTick(this));
            return;
        }

        if (!ownerPresent() || f_19797_ >= expiresAtTick) {
            dissipate();
            return;
        }

        // Runs every 100 ticks of the soul's age as a partial apply, so it tracks changes in the
        // owner's stats without healing the soul.
        if (f_19797_ % STATS_REFRESH_TICKS == 0) {
            applyStats(false);
        }

        double tp = SoulRipSpellDefinition.INSTANCE.getChainedSoulTeleportDistance();
        // Squared distances avoid a square root. No teleport happens during the spawn phase.
        if (!isSpawning() && m_20280_(owner) > tp * tp) {
            teleportNear();
        }
    }

    /**
     * With no owner, or during the spawn phase, navigation is stopped each step and nothing else
     * runs.
     */
    @Override
    protected void m_8024_() {
        super.m_8024_();

        if (!ownerPresent() || isSpawning()) {
            m_21573_().m_26573_();
            return;
        }

        SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;

        // A pending claw lands once its tick arrives. clawHitTick is reset first so it fires only
        // once. The target must still be valid and within the claw reach plus 0.75, otherwise the
        // swing misses without damage.
        if (clawHitTick >= 0 && f_19797_ >= clawHitTick) {
            clawHitTick = -1;
            LivingEntity target = clawTarget;
            clawTarget = null;
            double reach = spell.getChainedSoulClawReach() + 0.75 + (target != null ? target.m_20205_() * 0.5 : 0.0);
            if (target != null && isValidTarget(target) && m_20280_(target) <= reach * reach) {
                strike(target, spell);
            }
        }

        LivingEntity target = m_5448_();
        if (target != null && !isValidTarget(target)) {
            m_6710_(null);
            target = null;
        }
        if (target == null) {
            followOwner();
            return;
        }

        m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Half the target's width is added to the reach, so wider targets are clawed from farther
        // away.
        double reach = spell.getChainedSoulClawReach() + target.m_20205_() * 0.5;
        if (m_20280_(target) <= reach * reach) {
            m_21573_().m_26573_();
            // With a 20-tick interval starting at tick 100, the next claw is allowed at tick 120
            // and this one lands at 106. With an interval of 1, the hit lands at max(1, 0) = 1
            // tick later, at 101.
            if (clawHitTick < 0 && f_19797_ >= clawReadyTick) {
                int ticks = LevelingBridge.getAttackIntervalTicks(this);
                int interval = ticks > 0 ? ticks : STANDALONE_CLAW_INTERVAL_TICKS;
                clawReadyTick = f_19797_ + interval;
                clawTarget = target;
                clawHitTick = f_19797_ + Math.min(CLAW_HIT_TICK, Math.max(1, interval / 2));
                triggerAnim("action", nextClawLeft ? "claw_left" : "claw_right");
                nextClawLeft = !nextClawLeft;
            }
        } else if (clawHitTick < 0) {
            m_21573_().m_5624_(target, 1.25);
        }
    }

    /**
     * Damage goes through LevelingBridge when it is loaded, as a ratio percentage with the spell's
     * element. Otherwise it is a flat standalone amount for the spell level, using a damage source
     * built from this soul. Player targets are scaled by the PvP factor, and the owner's
     * progression only counts hits that landed.
     */
    private void strike(LivingEntity target, SoulRipSpellDefinition spell) {
        double factor = target instanceof Player ? spell.getChainedSoulPvpDamageFactor() : 1.0;
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(this, target, null, 0.0,
                    spell.getChainedSoulClawRatioPercent() * factor, false,
                    spell.getElement().getId());
        } else {
            hit = target.m_6469_(m_269291_().m_269333_(this),
                    (float) (spell.getStandaloneDamage(getSpellLevel()) * factor));
        }
        m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F,
                1.15F + f_19796_.m_188501_() * 0.2F);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11746_, SoundSource.PLAYERS, 0.8F, 0.8F);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_((SimpleParticleType) ModParticles.SOUL_TRAIL.get(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                    8, 0.25, 0.3, 0.25, 0.02);
        }
        if (hit && owner instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    private void followOwner() {
        double distSq = m_20280_(owner);
        if (distSq > FOLLOW_START * FOLLOW_START) {
            // Beyond 12 blocks (a squared distance of 144) the soul runs faster. It keeps looking
            // at the owner on every call, inside the follow band too.
            m_21573_().m_5624_(owner, distSq > 144.0 ? 1.45 : 1.15);
        } else if (distSq < FOLLOW_STOP * FOLLOW_STOP) {
            m_21573_().m_26573_();
        }
        m_21563_().m_24960_(owner, 10.0F, 10.0F);
    }

    /**
     * Tries up to 12 random offsets in the 5 by 5 grid around the owner's block, skipping the
     * inner 3 by 3 so the soul lands at least two blocks off on one axis. Each offset tries
     * heights 1 down to -2, needs the block below to pass the m_60804_ check, and needs the moved
     * bounding box to fit. Only ServerLevel is handled.
     */
    private void teleportNear() {
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        server.m_8767_((SimpleParticleType) ModParticles.SOUL_SMOKE.get(), m_20185_(), m_20186_() + 1.0, m_20189_(), 10, 0.4, 0.6, 0.4, 0.02);
        BlockPos base = owner.m_20183_();
        for (int attempt = 0; attempt < 12; attempt++) {
            int dx = f_19796_.m_188503_(5) - 2;
            int dz = f_19796_.m_188503_(5) - 2;
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue;
            }
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos pos = base.m_7918_(dx, dy, dz);
                if (!server.m_8055_(pos.m_7495_()).m_60804_(server, pos.m_7495_())) {
                    continue;
                }
                if (server.m_45756_(this, m_20191_().m_82386_(
                        pos.m_123341_() + 0.5 - m_20185_(),
                        pos.m_123342_() - m_20186_(),
                        pos.m_123343_() + 0.5 - m_20189_()))) {
                    m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, m_146908_(), m_146909_());
                    m_21573_().m_26573_();
                    server.m_8767_((SimpleParticleType) ModParticles.SOUL_SMOKE.get(), m_20185_(), m_20186_() + 1.0, m_20189_(), 10, 0.4, 0.6, 0.4, 0.02);
                    return;
                }
            }
        }
        // No free spot found: drop straight onto the owner.
        m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), m_146908_(), m_146909_());
        m_21573_().m_26573_();
    }

    /**
     * Besides the basic checks, a player target must not satisfy m_7500_ or m_5833_, and must be
     * one a player owner may harm according to m_7099_. Every target must be within 24 blocks of
     * the owner (576 squared).
     */
    private boolean isValidTarget(LivingEntity target) {
        if (target == null || !target.m_6084_() || target == this || target == owner) {
            return false;
        }
        if (target.m_9236_() != m_9236_()) {
            return false;
        }
        if (!SpellCastManager.canAffect(owner, target)) {
            return false;
        }
        if (target instanceof Player player) {
            if (player.m_7500_() || player.m_5833_()) {
                return false;
            }
            if (owner instanceof Player master && !master.m_7099_(player)) {
                return false;
            }
        }
        return target.m_20280_(owner) <= 24.0 * 24.0;
    }

    /**
     * Leaves the current target alone when asked to engage it again, and ignores requests during
     * the spawn phase or while the owner is absent.
     */
    private void engage(LivingEntity target) {
        if (isSpawning() || target == null || target == m_5448_() || !ownerPresent() || !isValidTarget(target)) {
            return;
        }
        m_6710_(target);
    }

    /**
     * Lowest priority, so it runs after other handlers. Both branches can fire for one event: the
     * soul of the source's m_7639_ entity turns on the victim, and the victim's soul turns on that
     * entity. Returns early when no soul exists.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (ACTIVE.isEmpty() || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof LivingEntity master) {
            ChainedSoulEntity soul = activeOf(master.m_20148_());
            if (soul != null && victim != soul) {
                soul.engage(victim);
            }
        }
        if (attacker instanceof LivingEntity hitter) {
            ChainedSoulEntity soul = activeOf(victim.m_20148_());
            if (soul != null && hitter != soul) {
                soul.engage(hitter);
            }
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Registers the soul's entity type with LevelingBridge before the server starts.
        LevelingBridge.registerStatCarrierType(ModEntities.CHAINED_SOUL.get());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears ACTIVE so activeOf never returns souls from a stopped server.
        ACTIVE.clear();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // During the spawn phase only damage sources in the DamageTypeTags.f_268738_ tag get
        // through.
        if (isSpawning() && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distanceToPlayer) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    protected boolean m_6125_() {
        return false;
    }

    @Override
    public boolean m_6149_() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12499_;
    }

    @Override
    public int m_8100_() {
        return 160;
    }

    @Override
    protected float m_6121_() {
        return 0.6F;
    }

    @Override
    public float m_6100_() {
        return 0.6F;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12502_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12501_;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The defaults mean no owner id and spell level 1, which matches the clamp used on every
        // write.
        f_19804_.m_135372_(DATA_OWNER_ID, -1);
        f_19804_.m_135372_(DATA_SPELL_LEVEL, 1);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Eye height is 85% of the dimensions' f_20378_.
        return dimensions.f_20378_ * 0.85F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle loop always runs. The action controller plays SPAWN through the spawn phase and
        // otherwise stops. Its triggerable keys must match the names passed to
        // triggerAnim("action", ...) in this class.
        controllers.add(new AnimationController<>(this, "idle", 4,
                state -> state.setAndContinue(IDLE)));
        controllers.add(new AnimationController<>(this, "action", 2, state ->
                isSpawning() ? state.setAndContinue(SPAWN) : PlayState.STOP)
                .triggerableAnim("spawn", SPAWN)
                .triggerableAnim("claw_right", CLAW_RIGHT)
                .triggerableAnim("claw_left", CLAW_LEFT));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
