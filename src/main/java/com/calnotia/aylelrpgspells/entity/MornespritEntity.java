/*
 * Runs a summoned spirit companion, one per player, tracked in the static ACTIVE map from owner
 * UUID to entity. summon builds the spirit, resolves its stats from the caster and registers it;
 * removal clears the registry and, while the spell effect is still active, starts the spell
 * cooldown. Each server tick pays upkeep and regenerates mana every 20 ticks, refreshes stats
 * every 100 and pulls the spirit back when it strays too far. The AI step then picks a lantern
 * volley, a sword swing, a chase or following the owner. Targets come from the LivingHurtEvent
 * handler, while the client keeps its own list of the local player's spirits with a version
 * counter.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.MornespritSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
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

/**
 * Mornesprit: a summoned spirit that follows and fights for its caster. Server-side it
 * is a real mob with custom follow, leash and combat logic; its sword and lantern hits
 * are credited to the caster's spell. Its living stats are resolved from the caster
 * (see {@link #applyStats}).
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class MornespritEntity extends PathfinderMob implements GeoEntity {

    /** Ticks the spawn animation plays before the spirit may move or fight. */
    public static final int SPAWN_TICKS = 32;

    // ---- animation triggers ----
    private static final int SWORD_SWING_TICKS = 14;
    /** Interval between sword swings when the bridge reports no attack pace. */
    private static final int STANDALONE_SWORD_INTERVAL_TICKS = 20;
    /** Ticks (relative to lantern start) at which each of the 6 bolts fires. */
    private static final int[] LANTERN_BOLT_TICKS = {8, 11, 14, 17, 20, 23};
    /**
     * Longer than the last bolt tick (23), so with six bolts every one fires before tickLantern
     * ends the cast.
     */
    private static final int LANTERN_ANIM_TICKS = 32;

    // ---- movement ----
    /** Recompute living stats every 5s. */
    private static final int STATS_REFRESH_TICKS = 100;
    /**
     * FOLLOW_START and FOLLOW_STOP form a band: chasing starts beyond 5 blocks and stops inside
     * 2.8, and between them whatever navigation is running continues, so the spirit does not
     * stutter at one threshold.
     */
    private static final double FOLLOW_START = 5.0;
    private static final double FOLLOW_STOP = 2.8;
    private static final double LEASH_FROM_OWNER = 24.0;

    // ---- animations ----
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.mornesprit.idle");
    /**
     * These three play once, unlike IDLE. SWORD and LANTERN are registered under the keys "sword"
     * and "lantern" on the "action" controller and started by triggerAnim.
     */
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.mornesprit.spawn");
    private static final RawAnimation SWORD = RawAnimation.begin().thenPlay("animation.mornesprit.sword");
    private static final RawAnimation LANTERN = RawAnimation.begin().thenPlay("animation.mornesprit.lantern");

    // ---- synced data ----
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(MornespritEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Written once in summon and clamped to at least 1; every stat, damage and lantern lookup
     * reads it through getSpellLevel.
     */
    private static final EntityDataAccessor<Integer> DATA_SPELL_LEVEL =
            SynchedEntityData.m_135353_(MornespritEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Current mana. setMana writes it together with DATA_MANA_MAX, and clients only read them.
     */
    private static final EntityDataAccessor<Float> DATA_MANA =
            SynchedEntityData.m_135353_(MornespritEntity.class, EntityDataSerializers.f_135029_);
    /**
     * A value of 0 here means the spirit has no pool, which turns off regeneration, lantern gating
     * and lantern cost.
     */
    private static final EntityDataAccessor<Float> DATA_MANA_MAX =
            SynchedEntityData.m_135353_(MornespritEntity.class, EntityDataSerializers.f_135029_);

    /** One Mornesprit per caster: owner UUID → live spirit. */
    private static final Map<UUID, MornespritEntity> ACTIVE = new HashMap<>();

    /** This client's own Mornesprits. */
    private static final List<MornespritEntity> CLIENT_OWN = new ArrayList<>();
    /**
     * Incremented on every real change to CLIENT_OWN, so a reader can cache anything built from
     * the list and rebuild only when the number differs.
     */
    private static int clientOwnVersion;

    /**
     * GeckoLib animation state for this instance, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Held only on the server and not in synced data. When it is null, owner() returns null and
     * the first server tick dissipates the spirit.
     */
    private UUID ownerId;
    /**
     * Tick-count values: swordReadyTick is the earliest tick a new swing may start, and
     * swordSwingStart is -1 when no swing is in progress.
     */
    private int swordReadyTick;
    private int swordSwingStart = -1;
    /**
     * Length of the current swing, cut down to the attack interval when that interval is under 14
     * ticks.
     */
    private int swordSwingTicks = SWORD_SWING_TICKS;
    private LivingEntity swordTarget;
    /**
     * Measured in level time (m_46467_), unlike the other timers here, which use the entity's tick
     * count f_19797_.
     */
    private long lanternReadyAt;
    /**
     * -1 when no lantern cast is in progress. While it is 0 or more, m_8024_ does nothing but
     * tickLantern, so movement and retargeting stop.
     */
    private int lanternStart = -1;
    private int lanternBoltsFired;
    private LivingEntity lanternTarget;

    /**
     * Mirrors whether this instance is in CLIENT_OWN, so setClientTracked can skip repeated calls.
     */
    private boolean clientTracked;

    public MornespritEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
    }

    /**
     * applyStats replaces the 20.0 base of f_22276_ as soon as the spirit is summoned, so this
     * value only holds for a spirit that was never summoned.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    protected void m_8099_() {
        // Movement is fully custom (chase/follow decisions made in the server AI step);
        // pathfinding goals would fight with that logic.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ---- lifecycle ----

    /** Summon (or re-fill) this player's Mornesprit, replacing any existing one. */
    public static void summon(ServerPlayer owner, MornespritSpellDefinition spell, int spellLevel) {
        // One living servant per player, replaced in place. Dropping the ACTIVE entry
        // first means the removal of the predecessor can't unlink the newcomer
        // sharing its owner.
        MornespritEntity previous = ACTIVE.remove(owner.m_20148_());
        // The entry is already gone from ACTIVE, so the predecessor's m_142687_ call
        // ACTIVE.remove(ownerId, this) finds nothing to unlink.
        if (previous != null && !previous.m_213877_()) previous.m_146870_();
        Level level = owner.m_9236_();
        MornespritEntity spirit = new MornespritEntity(ModEntities.MORNESPRIT.get(), level);
        // look is the owner's horizontal facing. The spawn point is 2.2 blocks along it plus 0.8
        // along the same vector turned a quarter turn, so the spirit appears ahead and to one side
        // of the caster, at the caster's height.
        Vec3 look = Vec3.m_82498_(0.0f, owner.m_146908_());
        Vec3 at = owner.m_20182_().m_82549_(look.m_82490_(2.2))
                .m_82549_(look.m_82524_(1.5707964f).m_82490_(0.8));
        spirit.m_7678_(at.f_82479_, owner.m_20186_(), at.f_82481_, owner.m_146908_(), 0.0f);
        spirit.f_20883_ = owner.m_146908_();
        spirit.f_20885_ = owner.m_146908_();
        spirit.ownerId = owner.m_20148_();
        // Clients match spirits to players by this integer id through getOwnerEntityId, because
        // the owner UUID is never synced.
        spirit.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        spirit.f_19804_.m_135381_(DATA_SPELL_LEVEL, Math.max(1, spellLevel));
        // Register the caster before the first stat resolution.
        LevelingBridge.markAsSummon(spirit, owner.m_20148_());
        // A full pass, so mana starts at its maximum and health at the new maximum health.
        spirit.applyStats(owner, true);
        // Hold the first lantern cast until the spawn animation has played.
        spirit.lanternReadyAt = level.m_46467_() + SPAWN_TICKS;
        level.m_7967_(spirit);
        // Registered only after being added to the level, so hasActive and activeOf never return a
        // spirit that has not been placed.
        ACTIVE.put(owner.m_20148_(), spirit);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.MORNESPRIT_WHISPER.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * Unlike activeOf, this also drops a stale entry for a removed spirit as a side effect.
     */
    public static boolean hasActive(UUID ownerId) {
        MornespritEntity spirit = ACTIVE.get(ownerId);
        if (spirit != null && spirit.m_213877_()) {
            ACTIVE.remove(ownerId);
            return false;
        }
        return spirit != null;
    }

    /** The owner's live spirit, or null. */
    public static MornespritEntity activeOf(UUID ownerId) {
        MornespritEntity spirit = ACTIVE.get(ownerId);
        return spirit != null && !spirit.m_213877_() ? spirit : null;
    }

    /** Dissolve the owner's spirit, if any. */
    public static void dismiss(UUID ownerId) {
        // Goes through dissipate for the particles and sound. The ACTIVE entry is left for
        // m_142687_ or a later hasActive call to clear.
        MornespritEntity spirit = ACTIVE.get(ownerId);
        if (spirit != null) spirit.dissipate();
    }

    /** Fade out in a soul-smoke burst, then remove. Safe to call repeatedly. */
    public void dissipate() {
        // Returns early if the spirit is already removed or on a client level, so repeated calls
        // only produce the effects once. The particles burst at mid-height of the body.
        if (m_213877_() || !(m_9236_() instanceof ServerLevel server)) return;
        double cy = m_20186_() + m_20206_() * 0.5;
        server.m_8767_(ModParticles.SOUL_SMOKE.get(), m_20185_(), cy, m_20189_(), 22, 0.45, 0.7, 0.45, 0.02);
        server.m_8767_(ParticleTypes.f_123746_, m_20185_(), cy, m_20189_(), 10, 0.4, 0.6, 0.4, 0.03);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 0.6f);
        m_146870_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // The registry and the cooldown are handled only on the server, and only for spirits
        // created by summon.
        if (!m_9236_().m_5776_() && ownerId != null) {
            // The two-argument remove unlinks the owner only while the entry is still this spirit,
            // so a replacement that summon already registered is kept.
            ACTIVE.remove(ownerId, this);
            if (m_20194_() == null) return;
            ServerPlayer owner = m_20194_().m_6846_().m_11259_(ownerId);
            if (owner == null) return;
            MornespritSpellDefinition spell = MornespritSpellDefinition.INSTANCE;
            PlayerSpellData data = owner.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
            // If the owner is offline, or the effect has already ended, no cooldown is started
            // from here.
            if (data != null && data.isEffectActive(spell.getId())) {
                // The spell effect is still running: start the spell cooldown now.
                SpellCastManager.startCooldown(owner, spell);
            }
        }
    }

    /**
     * Returns null when there is no ownerId, no server, or the owner is not in the server's player
     * list.
     */
    private ServerPlayer owner() {
        return ownerId == null || m_20194_() == null ? null
                : m_20194_().m_6846_().m_11259_(ownerId);
    }

    public int getSpellLevel() {
        return f_19804_.m_135370_(DATA_SPELL_LEVEL);
    }

    // ---- server tick ----

    /**
     * Resolve this spirit's living stats from its owner, scaled by the spell level's
     * stats fraction. A full pass refills mana and health; otherwise the current
     * health ratio is kept.
     */
    private void applyStats(ServerPlayer owner, boolean full) {
        MornespritSpellDefinition spell = MornespritSpellDefinition.INSTANCE;
        // Every stat, health and mana maximum is scaled by this fraction for the current spell
        // level.
        double f = spell.getStatsFraction(getSpellLevel());

        // The bridge applies owner-derived stats first, so the maximum mana read next reflects
        // them.
        LevelingBridge.applySummonStatsFromOwner(this, owner, f);

        // Mana capacity is refreshed on every pass; refill only on (re)spawn.
        float manaMax = (float) LevelingBridge.getSummonMaxMana(this);
        // A partial pass only clamps mana to the new maximum: for example, 80 mana with a new
        // maximum of 60 becomes 60, while 40 stays 40.
        setMana(full ? manaMax : Math.min(getMana(), manaMax), manaMax);

        AttributeInstance maxHp = m_21051_(Attributes.f_22276_);
        if (maxHp == null) return;
        // Health follows the owner's m_21233_ scaled by f, never below 1. For example, an owner at
        // 40 with f = 0.5 gives 20.
        double hp = Math.max(1.0, owner.m_21233_() * f);
        // The ratio is taken before the maximum changes and reapplied afterwards: 15 of 30 gives
        // 0.5, and a new maximum of 20 then yields 10 health.
        float ratio = full || m_21233_() <= 0 ? 1.0f : m_21223_() / m_21233_();
        // The 0.01 tolerances keep unchanged values from being rewritten on every refresh.
        if (Math.abs(maxHp.m_22115_() - hp) > 0.01) maxHp.m_22100_(hp);
        if (full || Math.abs(m_21223_() - ratio * m_21233_()) > 0.01f) {
            m_21153_(ratio * m_21233_());
        }
    }

    /** 20-tick upkeep: returns false when the spirit should dissipate. */
    private boolean payUpkeep(ServerPlayer owner) {
        MornespritSpellDefinition spell = MornespritSpellDefinition.INSTANCE;
        // Upkeep costs nothing when the owner passes m_7500_ and the spell grants creative free
        // upkeep.
        if (owner.m_7500_() && spell.isCreativeFreeUpkeep()) return true;
        if (LevelingBridge.isLoaded()) {
            double cost = spell.getUpkeepManaPerSecond();
            // With the bridge loaded, an exact mana charge is taken each call; a cost of 0 or less
            // never fails.
            return cost <= 0 || LevelingBridge.consumeManaExact(owner, cost);
        }
        // Standalone upkeep: the caster's hunger; the spirit withdraws once the
        // food level hits zero.
        if (f_19797_ % spell.getHungerUpkeepInterval() < 20) {
            owner.m_36399_(4.0f);
        }
        return owner.m_36324_().m_38702_() > 0;
    }

    /**
     * Covers the first 32 ticks: movement, attacks, leash teleports, target adoption and most
     * damage are all held off until it ends.
     */
    public boolean isSpawning() {
        return f_19797_ < SPAWN_TICKS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // Client-only render state lives in the renderer; DistExecutor keeps the
            // entity class safe to load on dedicated servers.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MornespritRenderer.clientTick(this));
            return;
        }
        ServerPlayer owner = owner();
        // The spirit dissolves as soon as its owner is offline, fails m_6084_, or is in another
        // level.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_()) {
            dissipate();
            return;
        }
        // Runs every 20 ticks, skipping tick 0. Upkeep runs first, so a spirit that cannot pay
        // dissolves before it regenerates.
        if (f_19797_ > 0 && f_19797_ % 20 == 0) {
            if (!payUpkeep(owner)) {
                dissipate();
                return;
            }
            // Mana regeneration; a 0 max (standalone mode) skips it.
            float manaMax = getMaxMana();
            if (manaMax > 0 && getMana() < manaMax) {
                setMana(Math.min(manaMax,
                        getMana() + (float) LevelingBridge.getSummonManaRegenPerSecond(this)),
                        manaMax);
            }
        }
        // A partial pass keeps the current health ratio while following changes in the owner's
        // stats.
        if (f_19797_ % STATS_REFRESH_TICKS == 0) {
            applyStats(owner, false);
        }
        // Leash: a spirit too far from its caster reappears beside them.
        double leash = MornespritSpellDefinition.INSTANCE.getTeleportDistance();
        // Distances are compared as squares. Leash teleports wait until the spawn animation ends.
        if (!isSpawning() && m_20280_(owner) > leash * leash) {
            teleportNear(owner);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerPlayer owner = owner();
        // Without an owner, or during spawning, navigation is stopped and no combat logic runs.
        if (owner == null || isSpawning()) {
            m_21573_().m_26573_();
            return;
        }
        MornespritSpellDefinition spell = MornespritSpellDefinition.INSTANCE;

        // Committed cast: keep facing/ticking the bolt volley, movement locked.
        if (lanternStart >= 0) {
            tickLantern(owner, spell);
            return;
        }
        // A swing in progress keeps ticking while targeting below continues, but the chase branch
        // is blocked until the swing ends.
        if (swordSwingStart >= 0) {
            tickSword(owner, spell);
        }

        LivingEntity target = m_5448_();
        // The target is checked again on every step; losing it sends the spirit back to following
        // the owner.
        if (target != null && !isValidTarget(owner, target)) {
            m_6710_(null);
            target = null;
        }
        if (target == null) {
            followOwner(owner);
            return;
        }
        m_21563_().m_24960_(target, 30.0f, 30.0f);
        double distSq = m_20280_(target);
        long now = m_9236_().m_46467_();
        // Half the target's width is added, so wide targets can be struck from further away.
        double reach = spell.getSwordReach() + target.m_20205_() * 0.5;
        // The lantern takes priority when the spell level unlocks it, its cooldown has passed,
        // mana allows, the target is within lantern range and m_142582_ passes. Otherwise the
        // spirit swings when in reach, or else chases.
        if (spell.hasLantern(getSpellLevel())
                && now >= lanternReadyAt
                && hasLanternMana(spell)
                && distSq <= spell.getLanternRange() * spell.getLanternRange()
                && m_142582_(target)) {
            startLantern(target, spell, now);
        } else if (distSq <= reach * reach) {
            m_21573_().m_26573_();
            // Example: an attack interval of 10 gives a 10-tick swing (min of 14 and 10), a strike
            // at elapsed 5 and the next swing no sooner than 10 ticks later.
            if (swordSwingStart < 0 && f_19797_ >= swordReadyTick) {
                int interval = swordIntervalTicks();
                swordSwingStart = f_19797_;
                swordSwingTicks = Math.min(SWORD_SWING_TICKS, interval);
                swordTarget = target;
                swordReadyTick = f_19797_ + interval;
                triggerAnim("action", "sword");
            }
        } else if (swordSwingStart < 0) {
            // Chases at speed 1.2, but only between swings, so a swing in progress is not broken
            // off by movement.
            m_21573_().m_5624_(target, 1.2);
        }
    }

    /**
     * Beyond 12 blocks (144 is 12 squared) the spirit hurries at 1.45, between 5 and 12 it moves
     * at 1.15, and inside 2.8 it stops. It always turns toward the owner.
     */
    private void followOwner(ServerPlayer owner) {
        double distSq = m_20280_(owner);
        if (distSq > FOLLOW_START * FOLLOW_START) {
            m_21573_().m_5624_(owner, distSq > 144.0 ? 1.45 : 1.15);
        } else if (distSq < FOLLOW_STOP * FOLLOW_STOP) {
            m_21573_().m_26573_();
        }
        m_21563_().m_24960_(owner, 10.0f, 10.0f);
    }

    private void teleportNear(ServerPlayer owner) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ModParticles.SOUL_SMOKE.get(), m_20185_(), m_20186_() + 1.0, m_20189_(),
                10, 0.4, 0.6, 0.4, 0.02);
        BlockPos base = owner.m_20183_();
        // Up to 12 random offsets from -2 to 2 on X and Z. The inner 3 by 3 square is skipped, so
        // a chosen spot is 2 blocks from the owner on at least one axis: dx=1, dz=-1 is skipped,
        // while dx=2, dz=0 is tried.
        for (int attempt = 0; attempt < 12; attempt++) {
            int dx = f_19796_.m_188503_(5) - 2;
            int dz = f_19796_.m_188503_(5) - 2;
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            // Heights are tried from one above the owner down to two below. A spot is taken when
            // the block beneath passes m_60804_ and the spirit's box, moved there, passes
            // m_45756_.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos pos = base.m_7918_(dx, dy, dz);
                if (server.m_8055_(pos.m_7495_()).m_60804_(server, pos.m_7495_())
                        && server.m_45756_(this, m_20191_().m_82386_(
                                pos.m_123341_() + 0.5 - m_20185_(), pos.m_123342_() - m_20186_(), pos.m_123343_() + 0.5 - m_20189_()))) {
                    m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, m_146908_(), m_146909_());
                    m_21573_().m_26573_();
                    server.m_8767_(ModParticles.SOUL_SMOKE.get(), m_20185_(), m_20186_() + 1.0, m_20189_(),
                            10, 0.4, 0.6, 0.4, 0.02);
                    return;
                }
            }
        }
        // If all 12 attempts fail, the spirit lands on the owner's exact position.
        m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), m_146908_(), m_146909_());
        m_21573_().m_26573_();
    }

    // ---- spirit sword ----

    /** Sword swing interval from the bridge, or the standalone default. */
    private int swordIntervalTicks() {
        // An interval of 0 or less means the bridge has no attack pace, so the spirit falls back
        // to 20 ticks.
        int interval = LevelingBridge.getAttackIntervalTicks(this);
        return interval > 0 ? interval : STANDALONE_SWORD_INTERVAL_TICKS;
    }

    private void tickSword(ServerPlayer owner, MornespritSpellDefinition spell) {
        int elapsed = f_19797_ - swordSwingStart;
        // The equality check means the strike is tried only once, at half the swing with a minimum
        // of 1: tick 7 of a 14-tick swing. A target that becomes invalid or moves out of reach is
        // simply not hit.
        if (elapsed == Math.max(1, swordSwingTicks / 2)) {
            LivingEntity target = swordTarget;
            // The 0.75 slack lets a target that stepped back a little since the swing began still
            // be hit.
            double reach = spell.getSwordReach() + 0.75 + (target != null ? target.m_20205_() * 0.5 : 0.0);
            if (target != null && isValidTarget(owner, target)
                    && m_20280_(target) <= reach * reach) {
                strike(owner, target, spell);
            }
        }
        if (elapsed >= swordSwingTicks) {
            swordSwingStart = -1;
            swordTarget = null;
        }
    }

    /**
     * The spirit's sword hit; a landed hit counts as a spell hit for the caster.
     */
    private void strike(ServerPlayer owner, LivingEntity target, MornespritSpellDefinition spell) {
        // Damage against players is scaled by the PvP factor on both paths.
        double pvp = target instanceof Player ? spell.getPvpDamageFactor() : 1.0;
        boolean hit;
        // With the bridge, damage is a ratio percent plus the spell element. Without it, a flat
        // damage for the level is dealt through m_6469_ with a source built from this spirit.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(this, target, null, 0,
                    spell.getSwordRatioPercent() * pvp, false, spell.getElement().getId());
        } else {
            hit = target.m_6469_(m_269291_().m_269333_(this),
                    (float) (spell.getStandaloneDamage(getSpellLevel()) * pvp));
        }
        // Sound and particles play whether or not the hit landed; only a landed hit reaches spell
        // progression.
        m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7f, 0.8f + f_19796_.m_188501_() * 0.2f);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ModParticles.SOUL_TRAIL.get(),
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                    8, 0.25, 0.3, 0.25, 0.02);
        }
        if (hit) SpellProgressionManager.onSpellHit(owner, spell, target);
    }

    // ---- lantern bolts ----

    private boolean hasLanternMana(MornespritSpellDefinition spell) {
        // A 0 max (standalone mode) never gates the lantern.
        return getMaxMana() <= 0 || getMana() >= spell.getLanternManaCost();
    }

    /**
     * Mana is paid when the cast starts and cannot go below 0. The cooldown is also counted from
     * the start, so a volley whose target dies still uses it up.
     */
    private void startLantern(LivingEntity target, MornespritSpellDefinition spell, long now) {
        // Pay the cost when the cast starts.
        if (getMaxMana() > 0) {
            setMana(Math.max(0f, getMana() - (float) spell.getLanternManaCost()), getMaxMana());
        }
        lanternStart = f_19797_;
        lanternBoltsFired = 0;
        lanternTarget = target;
        lanternReadyAt = now + spell.getLanternCooldownTicks();
        m_21573_().m_26573_();
        triggerAnim("action", "lantern");
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 0.9f, 0.8f);
    }

    private void tickLantern(ServerPlayer owner, MornespritSpellDefinition spell) {
        m_21573_().m_26573_();
        int elapsed = f_19797_ - lanternStart;
        LivingEntity target = lanternTarget;
        if (target != null) m_21563_().m_24960_(target, 30.0f, 30.0f);
        int bolts = spell.getLanternBoltCount();
        // The bolt index advances even when the target is invalid, so the schedule never stalls.
        // With three bolts, they fire at ticks 8, 11 and 14, and the animation runs on to 32
        // without firing.
        if (lanternBoltsFired < bolts && elapsed == LANTERN_BOLT_TICKS[lanternBoltsFired]) {
            if (target != null && isValidTarget(owner, target)) {
                fireBolt(owner, target, spell, lanternBoltsFired);
            }
            lanternBoltsFired++;
        }
        if (elapsed >= LANTERN_ANIM_TICKS) {
            lanternStart = -1;
            lanternTarget = null;
        }
    }

    private void fireBolt(ServerPlayer owner, LivingEntity target, MornespritSpellDefinition spell, int index) {
        // The frame comes from the body yaw f_20883_. The muzzle sits 0.8 to the side, 0.75
        // forward and 1.6 up, matching lanternOffset apart from its bob.
        double yaw = Math.toRadians(f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 lantern = m_20182_().m_82549_(right.m_82490_(0.8)).m_82549_(forward.m_82490_(0.75)).m_82520_(0, 1.6, 0);
        // A unit vector toward the centre of the target's box. The spread is added to it, so each
        // bolt leaves at an angle and bolt 5 reuses the spread of bolt 0.
        Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(lantern).m_82541_();
        // Each bolt gets its own launch offset, cycling through five spreads.
        Vec3 spread = switch (index % 5) {
            case 0 -> new Vec3(0, 0.85, 0);
            case 1 -> right.m_82490_(0.8).m_82520_(0, 0.2, 0);
            case 2 -> right.m_82490_(-0.8).m_82520_(0, 0.2, 0);
            case 3 -> right.m_82490_(0.5).m_82520_(0, 0.6, 0);
            default -> right.m_82490_(-0.5).m_82520_(0, 0.6, 0);
        };
        int level = getSpellLevel();
        double pvp = target instanceof Player ? spell.getPvpDamageFactor() : 1.0;
        // The bolt can travel 6 blocks beyond the lantern range, so a target at the edge of range
        // can still be reached.
        DeathSkullEntity.fireBolt(owner, this, target, lantern,
                toTarget.m_82549_(spread), level,
                spell.getLanternBaseDamage(level) * pvp,
                spell.getLanternRatioPercent(level) * pvp,
                spell.getLanternBoltSpeed(), spell.getLanternRange() + 6.0);
    }

    // ---- targeting ----

    private boolean isValidTarget(ServerPlayer owner, LivingEntity target) {
        // Rejects null, targets failing m_6084_, the spirit itself, the owner, and targets in
        // another level.
        if (target == null || !target.m_6084_() || target == this || target == owner) return false;
        if (target.m_9236_() != m_9236_()) return false;
        if (!SpellCastManager.canAffect(owner, target)) return false;
        // Players that pass m_7500_ or m_5833_, or that the owner's m_7099_ rejects, are never
        // attacked.
        if (target instanceof Player player
                && (player.m_7500_() || player.m_5833_() || !owner.m_7099_(player))) {
            return false;
        }
        // The 24-block limit is measured from the owner, not the spirit, so the spirit drops a
        // fight that moves away from its caster.
        return target.m_20280_(owner) <= 24.0 * 24.0;
    }

    /** Adopt a target the caster hit or was hit by. */
    private void engage(ServerPlayer owner, LivingEntity target) {
        // Ignored during spawning and for the current target, so repeated hits do not reset
        // targeting.
        if (!isSpawning() && target != null && target != m_5448_() && isValidTarget(owner, target)) {
            m_6710_(target);
        }
    }

    /**
     * LOWEST priority lets other handlers act on the event first. The handler returns at once when
     * no spirits are registered or on the client.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (ACTIVE.isEmpty() || event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // First case: the owner dealt the damage (the source's m_7639_), so the spirit adopts the
        // victim. Second case: the owner was hurt, so it adopts the attacker. The spirit never
        // adopts itself.
        if (attacker instanceof ServerPlayer owner) {
            MornespritEntity spirit = activeOf(owner.m_20148_());
            if (spirit != null && victim != spirit) spirit.engage(owner, victim);
        }
        if (victim instanceof ServerPlayer owner && attacker instanceof LivingEntity hitter) {
            MornespritEntity spirit = activeOf(owner.m_20148_());
            if (spirit != null && hitter != spirit) spirit.engage(owner, hitter);
        }
    }

    /** Register the stat-carrier entity type with the leveling bridge before the server starts. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        LevelingBridge.registerStatCarrierType(ModEntities.MORNESPRIT.get());
    }

    /** Drop the owner registry when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // ACTIVE is static, so without this its entries would carry over into the next server
        // started in the same process.
        ACTIVE.clear();
    }

    // ---- vanilla overrides ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // While spawning, only damage types in the tag get through.
        if (isSpawning() && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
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
        return ModSounds.MORNESPRIT_WHISPER.get();
    }

    /**
     * The ambient whisper interval comes from the spell definition rather than a fixed value.
     */
    @Override
    public int m_8100_() {
        return MornespritSpellDefinition.INSTANCE.getAmbientIntervalTicks();
    }

    @Override
    protected float m_6121_() {
        return 0.7f;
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
        // Until summon writes real values, clients see owner id -1, level 1 and no mana pool.
        f_19804_.m_135372_(DATA_OWNER_ID, -1);
        f_19804_.m_135372_(DATA_SPELL_LEVEL, 1);
        f_19804_.m_135372_(DATA_MANA, 0f);
        f_19804_.m_135372_(DATA_MANA_MAX, 0f);
    }

    /**
     * Server-authoritative mana, synced to clients. A 0 max means the spirit has no
     * mana pool (standalone mode).
     */
    public float getMana() {
        return f_19804_.m_135370_(DATA_MANA);
    }

    public float getMaxMana() {
        return f_19804_.m_135370_(DATA_MANA_MAX);
    }

    /**
     * Refill a fraction of the spirit's max mana (server side, living spirits only).
     */
    public void restoreManaFraction(double fraction) {
        // The !(fraction > 0) form also rejects NaN. Example: a maximum of 100, mana 30 and
        // fraction 0.25 give 55, and the result is capped at the maximum.
        if (m_9236_().m_5776_() || !(fraction > 0) || !m_6084_()) return;
        float manaMax = getMaxMana();
        if (manaMax <= 0 || getMana() >= manaMax) return;
        setMana(Math.min(manaMax, getMana() + (float) (manaMax * fraction)), manaMax);
    }

    private void setMana(float mana, float manaMax) {
        // Each value is written only when it changed, so unchanged mana does not mark the synced
        // data as changed.
        if (getMaxMana() != manaMax) f_19804_.m_135381_(DATA_MANA_MAX, manaMax);
        if (getMana() != mana) f_19804_.m_135381_(DATA_MANA, mana);
    }

    public int getOwnerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ID);
    }

    /**
     * Marks this spirit as one of the local player's own, kept in the client-side list.
     */
    public void setClientTracked(boolean tracked) {
        // Because of this guard the list never holds duplicates, and the version only changes on a
        // real change.
        if (tracked == clientTracked) return;
        clientTracked = tracked;
        if (tracked) {
            CLIENT_OWN.add(this);
        } else {
            CLIENT_OWN.remove(this);
        }
        clientOwnVersion++;
    }

    public boolean isClientTracked() {
        return clientTracked;
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // On the client, a removed spirit leaves CLIENT_OWN so the list never keeps removed
        // entities.
        if (m_9236_().m_5776_()) setClientTracked(false);
    }

    public static List<MornespritEntity> clientOwn() {
        // Returns the shared list itself, so callers see later changes and must not change it
        // themselves.
        return CLIENT_OWN;
    }

    public static void clearClientOwn() {
        if (CLIENT_OWN.isEmpty()) return;
        // Flags are cleared directly rather than through setClientTracked, which gives a single
        // version increment for the whole clear.
        for (MornespritEntity spirit : CLIENT_OWN) spirit.clientTracked = false;
        CLIENT_OWN.clear();
        clientOwnVersion++;
    }

    /** Bumps whenever the client-tracked set changes. */
    public static int clientOwnVersion() {
        return clientOwnVersion;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 4,
                state -> state.setAndContinue(IDLE)));
        // The action controller plays SPAWN while spawning and otherwise stops, unless triggerAnim
        // has started "sword" or "lantern".
        controllers.add(new AnimationController<>(this, "action", 2,
                        state -> isSpawning() ? state.setAndContinue(SPAWN) : PlayState.STOP)
                .triggerableAnim("sword", SWORD)
                .triggerableAnim("lantern", LANTERN));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Eye height is 88% of the current height.
        return dimensions.f_20378_ * 0.88f;
    }

    /** The lantern's offset from the spirit's position, with a slight bob. */
    public Vec3 lanternOffset() {
        double yaw = Math.toRadians(f_20883_);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // The height bobs by at most 0.06 around 1.45 as the tick count advances, while fireBolt
        // uses a fixed 1.6.
        return new Vec3(0, 1.45 + Mth.m_14031_(f_19797_ * 0.13f) * 0.06, 0)
                .m_82549_(right.m_82490_(0.8))
                .m_82549_(forward.m_82490_(0.75));
    }
}
