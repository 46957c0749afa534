/*
 * Runs a player-owned guardian mob on the server and mirrors a little of it on clients. summon
 * builds and places the angel, records it in the static ACTIVE map keyed by owner UUID, and writes
 * owner id, spell level, lifetime and tether flag into synced entity data. The server-side
 * overrides read those values to follow, fight, heal, teleport and dissipate, while the client
 * branch only draws tether particles. Static event handlers find an owner's angel through
 * activeOf: hurt events turn fights involving the owner into engage calls, and damage events move
 * the tether share onto the angel.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.PaladinSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.PaladinSpellEffectPacket;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.LightAngelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SacredLightSpellDefinition;

import java.util.HashMap;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Light Angel — a guardian summoned by the
 * {@link LightAngelSpellDefinition Light Angel spell}.
 *
 * It follows its owner, teleports back when it falls too far behind, fights the
 * owner's enemies with a sword and, from the spell's {@code light_angel_grace}
 * milestone, heals the most-hurt nearby ally. With the {@code light_angel_tether}
 * milestone it absorbs part of the damage its owner takes.
 *
 * Its stats are sized from its owner's on summon and refreshed periodically.
 *
 * Summoning removes any previously active angel belonging to the same player.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class LightAngelEntity extends PathfinderMob {

    /** Ticks the arrival lasts (invulnerable, not yet acting). */
    public static final int ARRIVE_TICKS = 16;

    /**
     * Sword swing interval, in ticks, used when
     * {@link LevelingBridge#getAttackIntervalTicks} gives none.
     */
    private static final int STANDALONE_SWORD_INTERVAL_TICKS = 20;

    /** How often the angel's stats are re-based on its owner's. */
    private static final int STATS_REFRESH_TICKS = 100;

    /**
     * The two follow distances form a band, compared squared as 20.25 and 6.25. Between 2.5 and
     * 4.5 blocks, followOwner neither starts nor stops the path, so the angel does not flip
     * between moving and standing at a single threshold.
     */
    private static final double FOLLOW_START = 4.5;   // start following beyond this distance
    private static final double FOLLOW_STOP = 2.5;    // ...and stop once this close
    /**
     * Measured from the target to the owner, not to the angel, and compared squared (576) in
     * isValidTarget.
     */
    private static final double LEASH_FROM_OWNER = 24.0; // hunt enemies only this close to its owner

    // Synced to the client.
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(LightAngelEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Defaults to 1 in m_8097_. summon stores at least 1, so a level of 0 passed in is stored as 1
     * and getStatsFraction never sees it.
     */
    private static final EntityDataAccessor<Integer> DATA_SPELL_LEVEL =
            SynchedEntityData.m_135353_(LightAngelEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Lifetime in ticks, checked against the tick counter in m_8119_. It stays at the default of
     * 600 only if summon never sets the spell duration.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(LightAngelEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Read on both sides: the client uses it to draw the tether line, and the server uses it in
     * onLivingDamage to decide whether damage is absorbed. It is fixed at summon time, so a
     * milestone reached later has no effect until the angel is summoned again.
     */
    private static final EntityDataAccessor<Boolean> DATA_TETHER =
            SynchedEntityData.m_135353_(LightAngelEntity.class, EntityDataSerializers.f_135035_);

    /** Live angels keyed by owner UUID, so a new summon can dismiss the previous one. */
    private static final Map<UUID, LightAngelEntity> ACTIVE = new HashMap<>();

    /**
     * Server-side owner key used for player-list lookups; it is not part of the synced data. An
     * angel not created through summon keeps it null, so owner() returns null and the server
     * branch of m_8119_ dissipates it.
     */
    private UUID ownerId;
    /**
     * Tick-counter stamps for the next allowed swing and the next heal. graceReadyTick starts at 0
     * but summon sets it to 36.
     */
    private int swordReadyTick;
    private int graceReadyTick;

    // Pending melee hit, landed a few ticks after the swing starts.
    private LivingEntity swordTarget;
    /**
     * -1 means no swing is pending. It is always reset together with swordTarget, so a stale
     * target is never struck later.
     */
    private int swordHitTick = -1;

    public LightAngelEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // No experience; the held sword never drops.
        this.f_21364_ = 0;
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0f);
    }

    /**
     * Base values only. applyStats replaces the first attribute's base with the owner-derived
     * maximum, and LevelingBridge may adjust others.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.33D)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(Attributes.f_22281_, 1.0D);
    }

    @Override
    protected void m_8099_() {
        // Following and fighting are driven by m_8024_; only floating is a goal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    // ------------------------------------------------------------------
    // Summon / lifecycle
    // ------------------------------------------------------------------

    /**
     * Summons a fresh Light Angel for {@code owner}, replacing any active one of the
     * same player. Its stats are sized from the owner's.
     */
    public static void summon(ServerPlayer owner, LightAngelSpellDefinition spell,
                              int spellLevel) {
        // One angel per player.
        LightAngelEntity prev = ACTIVE.remove(owner.m_20148_());
        // The old angel leaves the map before it is discarded. Because of this, its removal
        // override finds no entry to clear and cannot touch the new angel's entry.
        if (prev != null && !prev.m_213877_()) {
            prev.m_146870_();
        }

        Level level = owner.m_9236_();
        LightAngelEntity angel = new LightAngelEntity(ModEntities.LIGHT_ANGEL.get(), level);

        // The spawn point is 1.6 blocks along the owner's facing plus 1.2 blocks along that
        // direction rotated by the given angle, so the angel appears ahead of and beside the
        // player.
        Vec3 look = Vec3.m_82498_(0f, owner.m_146908_());
        Vec3 at = owner.m_20182_().m_82549_(look.m_82490_(1.6))
                .m_82549_(look.m_82524_(1.5707964f).m_82490_(1.2));
        angel.m_7678_(at.f_82479_, owner.m_20186_(), at.f_82481_, owner.m_146908_(), 0f);
        // Body and head rotation are set to the owner's yaw as well, so the angel faces the same
        // way as its owner from the first frame.
        angel.f_20883_ = owner.m_146908_();
        angel.f_20885_ = owner.m_146908_();

        // Two owner references are kept: the UUID lets the server find the player through the
        // player list, and the numeric entity id is synced so clients can find the owner in
        // clientTether.
        angel.ownerId = owner.m_20148_();
        angel.f_19804_.m_135381_(DATA_OWNER_ID, owner.m_19879_());
        angel.f_19804_.m_135381_(DATA_SPELL_LEVEL, Math.max(1, spellLevel));
        angel.f_19804_.m_135381_(DATA_LIFETIME, spell.getDurationTicks());
        angel.f_19804_.m_135381_(DATA_TETHER, spell.hasMilestone("light_angel_tether", spellLevel));

        // Mark it as the owner's summon, then size its stats from the owner's.
        LevelingBridge.markAsSummon(angel, owner.m_20148_());
        angel.applyStats(owner, true);

        // First Ray of Grace only a while after the arrival.
        angel.graceReadyTick = ARRIVE_TICKS + 20;

        level.m_7967_(angel);
        ACTIVE.put(owner.m_20148_(), angel);

        // Arrival effect for nearby clients.
        if (level instanceof ServerLevel serverLevel) {
            // Sent to clients within 64 blocks of the spawn point, carrying the angel's entity id
            // and position so the effect can be placed on it.
            PaladinSpellManager.send(serverLevel, at, 64.0,
                    new PaladinSpellEffectPacket((byte) 7,
                            new int[]{angel.m_19879_()}, at.f_82479_, owner.m_20186_(), at.f_82481_));
        }
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.PALADIN_LIGHT_ANGEL_SUMMON.get(),
                SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /** @return the living angel summoned by {@code ownerId}, or {@code null} if none. */
    public static LightAngelEntity activeOf(UUID ownerId) {
        // A mapped angel that is already flagged as removed counts as absent, so callers never act
        // on a discarded entity.
        LightAngelEntity angel = ACTIVE.get(ownerId);
        return (angel != null && !angel.m_213877_()) ? angel : null;
    }

    /**
     * Plays the light-burst dismissal and removes the angel. Called on lifetime
     * expiry, owner loss, or when the tether has drained it.
     */
    public void dissipate() {
        // Returns early if the angel is already removed or the level is not a server level. This
        // makes repeated calls harmless, for example when onLivingDamage dissipates the angel and
        // the same tick's lifetime check would do it again.
        if (m_213877_() || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Particles are centred at half the angel's height, not at its feet.
        double cy = m_20186_() + m_20206_() * 0.5;
        serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), cy, m_20189_(), 30,
                0.4, 0.8, 0.4, 0.05);
        serverLevel.m_8767_(ParticleTypes.f_123747_, m_20185_(), cy, m_20189_(), 1, 0, 0, 0, 0);
        serverLevel.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                ModSounds.PALADIN_LIGHT_ANGEL_VANISH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        m_146870_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // remove(key, value) only clears the entry if it still points to this angel. An old angel
        // removed after a new summon therefore never unregisters its replacement.
        if (!m_9236_().m_5776_() && ownerId != null) {
            ACTIVE.remove(ownerId, this);
        }
    }

    private ServerPlayer owner() {
        // There is no server on a client, and no UUID on an angel not made by summon; both cases
        // return null.
        if (ownerId == null || m_20194_() == null) {
            return null;
        }
        return m_20194_().m_6846_().m_11259_(ownerId);
    }

    public int getSpellLevel() {
        return f_19804_.m_135370_(DATA_SPELL_LEVEL);
    }

    public int getLifetime() {
        return f_19804_.m_135370_(DATA_LIFETIME);
    }

    public int getOwnerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ID);
    }

    public boolean hasTether() {
        return f_19804_.m_135370_(DATA_TETHER);
    }

    /**
     * (Re)bases the angel's stats on its owner's. `full` fills the health pool (fresh
     * summon); otherwise the current health ratio is kept when the maximum changes.
     */
    private void applyStats(ServerPlayer owner, boolean full) {
        // LevelingBridge sizes the other stats first with this fraction. Max health is then set
        // here directly as the owner's maximum times the same fraction, and never less than 1.
        double fraction = LightAngelSpellDefinition.INSTANCE.getStatsFraction(getSpellLevel());
        LevelingBridge.applySummonStatsFromOwner(this, owner, fraction);

        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp == null) {
            return;
        }
        // Example: an owner with max 40 and fraction 0.5 gives a wanted max of 20. An angel at
        // 10/30 keeps ratio 1/3, so it ends at about 6.67/20. The ratio is read before the maximum
        // changes; reading it afterwards would give the wrong proportion.
        double wantedMax = Math.max(1.0, owner.m_21233_() * fraction);
        float ratio = (full || m_21233_() <= 0) ? 1.0f : m_21223_() / m_21233_();
        // The 0.01 tolerances make the periodic refresh a no-op when nothing changed, so health is
        // not rewritten every 100 ticks.
        if (Math.abs(hp.m_22115_() - wantedMax) > 0.01) {
            hp.m_22100_(wantedMax);
        }
        if (full || Math.abs(m_21223_() - ratio * m_21233_()) > 0.01) {
            m_21153_(ratio * m_21233_());
        }
    }

    /** True while the arrival plays (invulnerable). */
    public boolean isArriving() {
        // True for ticks 0 through 15. It gates damage immunity, AI, teleporting, engaging and
        // tether absorption.
        return this.f_19797_ < ARRIVE_TICKS;
    }

    // ------------------------------------------------------------------
    // Core tick
    // ------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // The client only draws the tether line. Lifetime, owner checks, stat refresh and
        // teleporting all run on the server.
        if (m_9236_().m_5776_()) {
            clientTether();
            return;
        }

        ServerPlayer owner = owner();
        // The angel dissipates when the owner is offline, dead, or in another level, or once the
        // counter reaches the lifetime. With a lifetime of 600 it dissipates on tick 600.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()
                || this.f_19797_ >= getLifetime()) {
            dissipate();
            return;
        }

        // Re-base stats against the owner each refresh; a no-op when nothing changed.
        if (this.f_19797_ % STATS_REFRESH_TICKS == 0) {
            applyStats(owner, false);
        }

        double tp = LightAngelSpellDefinition.INSTANCE.getTeleportDistance();
        // The distance is compared squared, and the check is skipped during the arrival so the
        // angel is not moved before it acts.
        if (!isArriving() && this.m_20280_(owner) > tp * tp) {
            teleportNear(owner);
        }
    }

    /** Client-only: glitter a line to the caster once the tether milestone is unlocked. */
    private void clientTether() {
        // Only one particle is drawn every third tick, at a random fraction t along the segment.
        // Over time these form a sparkling line instead of a solid one.
        if (!hasTether() || this.f_19797_ % 3 != 0) {
            return;
        }
        // Uses the synced entity id. If the owner isn't loaded on this client, nothing is drawn.
        Entity owner = m_9236_().m_6815_(getOwnerEntityId());
        if (owner == null) {
            return;
        }
        Vec3 a = m_20182_().m_82520_(0, m_20206_() * 0.6, 0);
        Vec3 b = owner.m_20182_().m_82520_(0, owner.m_20206_() * 0.6, 0);
        double t = this.f_19796_.m_188500_();
        Vec3 p = a.m_82549_(b.m_82546_(a).m_82490_(t));
        m_9236_().m_7106_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.01, 0);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerPlayer owner = owner();
        // Without an owner, or while arriving, the angel clears its path and does nothing else
        // this tick.
        if (owner == null || isArriving()) {
            this.m_21573_().m_26573_();
            return;
        }
        LightAngelSpellDefinition spell = LightAngelSpellDefinition.INSTANCE;

        // Grace milestone: every interval, heal the most-hurt nearby ally.
        if (spell.hasMilestone("light_angel_grace", getSpellLevel())
                && this.f_19797_ >= graceReadyTick) {
            // The next heal is scheduled before the attempt. The interval therefore runs even when
            // no wounded ally is found, and allies are scanned at most once per interval.
            graceReadyTick = this.f_19797_ + spell.getGraceInterval();
            rayOfGrace(owner, spell);
        }

        // Connect a pending sword hit once its wind-up elapses (with a little extra
        // reach so it still lands if the target moved slightly).
        if (swordHitTick >= 0 && this.f_19797_ >= swordHitTick) {
            swordHitTick = -1;
            LivingEntity target = swordTarget;
            swordTarget = null;
            // Example: a sword reach of 3 and a target 0.6 wide give 4.05, so the hit lands up to
            // about 16.40 squared distance.
            double reach = spell.getSwordReach() + 0.75 + (target != null ? target.m_20205_() * 0.5 : 0.0);
            if (target != null && isValidTarget(owner, target)
                    && this.m_20280_(target) <= reach * reach) {
                strike(owner, target, spell);
            }
        }

        // Combat: engage the current target, or follow the owner without one.
        LivingEntity target = this.m_5448_();
        // An invalid target is cleared from the mob so the angel falls back to following the owner
        // on this same tick.
        if (target != null && !isValidTarget(owner, target)) {
            this.m_6710_(null);
            target = null;
        }
        if (target == null) {
            followOwner(owner);
            return;
        }

        this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // Half the target's width is added, so wide targets can be hit from farther away. Example:
        // a reach of 2.5 and a width of 0.6 give 2.8, compared as 7.84.
        double reach = spell.getSwordReach() + target.m_20205_() * 0.5;
        if (this.m_20280_(target) <= reach * reach) {
            this.m_21573_().m_26573_();
            // Start the swing now; the hit connects 3 ticks later.
            if (swordHitTick < 0 && this.f_19797_ >= swordReadyTick) {
                int ticks = LevelingBridge.getAttackIntervalTicks(this);
                swordReadyTick = this.f_19797_ + (ticks > 0 ? ticks : STANDALONE_SWORD_INTERVAL_TICKS);
                swordTarget = target;
                swordHitTick = this.f_19797_ + 3;
                this.m_21011_(InteractionHand.MAIN_HAND, true);
            }
        } else if (swordHitTick < 0) {
            // Hold position while the swing plays out; otherwise close the gap.
            this.m_21573_().m_5624_(target, 1.25);
        }
    }

    /**
     * Lands the pending sword swing on {@code target}: damage through
     * {@link LevelingBridge} when loaded (a standalone amount otherwise), reduced
     * against players, plus sound and particles. A hit that connected counts as a
     * spell hit for {@link SpellProgressionManager}.
     */
    private void strike(ServerPlayer owner, LivingEntity target, LightAngelSpellDefinition spell) {
        // Player targets get the spell's PvP factor on both damage paths; every other target takes
        // the full amount.
        double factor = target instanceof Player ? spell.getPvpDamageFactor() : 1.0;
        boolean hit;
        // With LevelingBridge loaded, damage is the sword ratio percent scaled by the factor.
        // Otherwise it is a fixed standalone amount per level, dealt through a mob-attack source
        // from this angel. Either way the boolean return decides progression credit.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(this, target, null, 0.0,
                    spell.getSwordRatioPercent() * factor, true, spell.getElement().getId());
        } else {
            hit = target.m_6469_(this.m_269291_().m_269333_(this),
                    (float) (spell.getStandaloneDamage(getSpellLevel()) * factor));
        }

        // Strike sound and a burst of light at the target.
        m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.PALADIN_LIGHT_ANGEL_STRIKE.get(), SoundSource.PLAYERS, 0.8f,
                0.94f + this.m_217043_().m_188501_() * 0.12f);
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123810_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                    6, 0.25, 0.3, 0.25, 0.03);
        }
        // Sound and particles play even on a miss, but only a hit that actually connected counts
        // towards spell progression.
        if (hit) {
            SpellProgressionManager.onSpellHit(owner, spell, target);
        }
    }

    /**
     * "Ray of Grace": heals the most-hurt ally within the spell's grace range of the
     * angel, through {@link PaladinSpellManager#sacredLightHeal}. Only a wounded ally
     * is chosen, so nothing is healed when everyone is at full health.
     */
    private void rayOfGrace(ServerPlayer owner, LightAngelSpellDefinition spell) {
        double range = spell.getGraceRange();
        LivingEntity best = null;
        // Starting at 1.0 with a strict < means allies at full health are never chosen, and ties
        // keep the first one found. Example: an ally at 8/20 (0.4) beats one at 15/20 (0.75).
        float bestRatio = 1.0f;
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class,
                this.m_20191_().m_82400_(range))) {
            if (e == this || !PaladinSpellManager.isAlly(owner, e) || e.m_20280_(this) > range * range) {
                continue;
            }
            // A zero maximum counts as full health, which avoids a division by zero and skips that
            // entity.
            float ratio = e.m_21233_() > 0 ? e.m_21223_() / e.m_21233_() : 1.0f;
            if (ratio < bestRatio) {
                bestRatio = ratio;
                best = e;
            }
        }
        if (best == null) {
            return;
        }
        // The off-hand swing is the visible cue that the heal is being cast.
        this.m_21011_(InteractionHand.OFF_HAND, true);
        PaladinSpellManager.sacredLightHeal(this, best, spell.getGraceHealBase(),
                spell.getGraceHealRatio(), SacredLightSpellDefinition.INSTANCE.canHealCrit());
    }

    /** Follows its owner, hurrying when far behind. */
    private void followOwner(ServerPlayer owner) {
        double distSq = this.m_20280_(owner);
        if (distSq > FOLLOW_START * FOLLOW_START) {
            // 144 is 12 squared, so the angel moves at 1.45 when more than 12 blocks away and at
            // 1.15 otherwise. Example: at 10 blocks, distSq is 100, giving 1.15.
            this.m_21573_().m_5624_(owner, distSq > 144.0 ? 1.45 : 1.15);
        } else if (distSq < FOLLOW_STOP * FOLLOW_STOP) {
            this.m_21573_().m_26573_();
        }
        // The angel keeps looking at its owner even while standing inside the follow band.
        this.m_21563_().m_24960_(owner, 10.0F, 10.0F);
    }

    // ------------------------------------------------------------------
    // Teleport home
    // ------------------------------------------------------------------

    /** Teleports onto solid ground beside the owner, or onto the owner if none is found. */
    private void teleportNear(ServerPlayer owner) {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                12, 0.4, 0.7, 0.4, 0.03);
        BlockPos base = owner.m_20183_();
        // Up to 12 random offsets are tried in a 5x5 grid around the owner's block, skipping the
        // inner 3x3. Every candidate is therefore 2 blocks away on at least one axis, so the angel
        // doesn't land inside the player.
        for (int attempt = 0; attempt < 12; attempt++) {
            int dx = this.f_19796_.m_188503_(5) - 2;
            int dz = this.f_19796_.m_188503_(5) - 2;
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
                continue;
            }
            // Heights are scanned from one block above the owner down to two below. The first
            // height accepted has the ground check true for the block underneath and no collision
            // for the angel's box shifted to that column.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos pos = base.m_7918_(dx, dy, dz);
                if (serverLevel.m_8055_(pos.m_7495_())
                        .m_60804_(serverLevel, pos.m_7495_())
                        && serverLevel.m_45756_(this, this.m_20191_()
                                .m_82386_(pos.m_123341_() + 0.5 - this.m_20185_(),
                                        pos.m_123342_() - this.m_20186_(),
                                        pos.m_123343_() + 0.5 - this.m_20189_()))) {
                    this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(),
                            pos.m_123343_() + 0.5, this.m_146908_(), this.m_146909_());
                    this.m_21573_().m_26573_();
                    return;
                }
            }
        }
        // If all 12 attempts fail, the angel is placed exactly on the owner. The path is cleared
        // in both cases so no stale route pulls it away.
        this.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), this.m_146908_(), this.m_146909_());
        this.m_21573_().m_26573_();
    }

    // ------------------------------------------------------------------
    // Targeting
    // ------------------------------------------------------------------

    private boolean isValidTarget(ServerPlayer owner, LivingEntity target) {
        // Targets must be in the same level, must not be the angel itself, and must count as
        // enemies of the owner.
        if (target == null || target == this || target.m_9236_() != this.m_9236_()) {
            return false;
        }
        if (!PaladinSpellManager.isEnemy(owner, target)) {
            return false;
        }
        // Won't run an unbounded chase far from its owner.
        return target.m_20280_(owner) <= LEASH_FROM_OWNER * LEASH_FROM_OWNER;
    }

    private void engage(ServerPlayer owner, LivingEntity target) {
        // Skipped while arriving and when the target is already the current one. A repeat hurt
        // event then does not reset targeting, and the leash still applies through isValidTarget.
        if (isArriving() || target == null || target == this.m_5448_()
                || !isValidTarget(owner, target)) {
            return;
        }
        this.m_6710_(target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The empty-map check is a cheap exit when no angel exists. The handler runs at LOWEST
        // priority, after other listeners, and only on the server.
        if (ACTIVE.isEmpty() || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();

        // The owner struck something — the angel joins in.
        if (attacker instanceof ServerPlayer owner) {
            LightAngelEntity angel = activeOf(owner.m_20148_());
            if (angel != null && victim != angel) {
                angel.engage(owner, victim);
            }
        }

        // Something hit the owner — the angel engages the attacker.
        if (victim instanceof ServerPlayer victimPlayer && attacker instanceof LivingEntity hitter) {
            LightAngelEntity angel = activeOf(victimPlayer.m_20148_());
            if (angel != null && hitter != angel) {
                angel.engage(victimPlayer, hitter);
            }
        }
    }

    /**
     * Tether milestone: a share of every hit the caster takes, set by the spell's
     * tether absorb percent, is moved onto the angel instead. Damage that bypasses
     * invulnerability is not shared and lands on the player in full.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (ACTIVE.isEmpty() || !(event.getEntity() instanceof ServerPlayer owner)) {
            return;
        }
        // Damage tagged as bypassing invulnerability returns before any share is taken.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        LightAngelEntity angel = activeOf(owner.m_20148_());
        if (angel == null || !angel.m_6084_() || angel.isArriving() || !angel.hasTether()) {
            return;
        }
        // Example: with 10 damage and a percent of 30, the share is 3. If the angel has 2 health,
        // the share is capped at 1.5, so the player takes 8.5. The angel drops to 0.5 and
        // dissipates.
        float share = (float) (event.getAmount()
                * LightAngelSpellDefinition.INSTANCE.getTetherAbsorbPercent() / 100.0);
        // Never absorb more than the angel can take while keeping half a point of health.
        share = Math.min(share, angel.m_21223_() - 0.5f);
        if (share <= 0) {
            return;
        }
        event.setAmount(event.getAmount() - share);
        // Setting health directly never fires the angel's own hurt event, so the
        // absorbed damage can't bounce back and re-enter this tether.
        angel.m_21153_(angel.m_21223_() - share);
        // Half a point is the floor the cap leaves behind. Reaching it means the tether has
        // drained the angel.
        if (angel.m_21223_() <= 0.5f) {
            angel.dissipate();
        }
    }

    /** Registers the angel's entity type with LevelingBridge at server start. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        LevelingBridge.registerStatCarrierType(ModEntities.LIGHT_ANGEL.get());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the static map when the server stops, so angels from a stopped server are not
        // kept and looked up when the next one starts in the same process.
        ACTIVE.clear();
    }

    // ------------------------------------------------------------------
    // Invulnerable while arriving; other overrides.
    // ------------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Immune while arriving, except to damage that bypasses invulnerability.
        if (isArriving() && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override public boolean m_6040_() { return true; }
    @Override public boolean m_6785_(double distanceToPlayer) { return false; }
    @Override public boolean m_6573_(Player player) { return false; }
    @Override protected boolean m_6125_() { return false; }

    @Override public boolean m_6149_() { return false; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_144245_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_144242_; }

    /**
     * Every accessor read by the getters needs a default registered here. summon overwrites all
     * four for angels it creates.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_OWNER_ID, -1);
        this.f_19804_.m_135372_(DATA_SPELL_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_LIFETIME, 600);
        this.f_19804_.m_135372_(DATA_TETHER, false);
    }
}
