/*
 * Keeps a per-player list of summoned shadow entities and runs the timed shadow abilities on top
 * of it, all from static maps keyed by the caster's UUID. Spawn and removal hooks keep each list
 * in summoning order and report its size to LevelingBridge. The swap, Rush, Low Blow and echo code
 * read the list through getFieldShadows. Casting entry points (startRush, startLowBlow, startEcho,
 * onSpellHit) only record state and schedule tick numbers. At the end phase of each server tick,
 * onServerTick advances Rush strikers, replays due echoes, expires return windows and marks, and
 * prunes the field, while the death and logout handlers close whatever a player still has open.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.entity.ShadowDanceShadowEntity;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashEntity;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.LowBlowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowEchoSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowRushSpellDefinition;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared engine for the Assassin's shadow spells (Shadow Rush, Low Blow, Shadow Echo and the
 * double shadow strike).
 *
 * <h3>What it answers</h3>
 * <ul>
 *   <li>The <b>shadow field</b>: a per-player registry of every {@link ShadowDanceShadowEntity}
 *       currently summoned. {@link #getFieldShadows} skips anything already removed or from
 *       another dimension. The field is capped; a new summon over the cap dissolves the oldest.</li>
 *   <li>The <b>swap with a shadow</b>: player and shadow trade places, and the nearest enemy
 *       around the player's old spot takes a shadow strike.</li>
 *   <li><b>Shadow Rush</b>: every shadow within reach of the target blinks to a flank, strikes
 *       and blinks home, staggered by the strike interval; then a return window allows one swap
 *       before the cooldown starts. A dead target is replaced by the nearest enemy around its
 *       last position.</li>
 *   <li><b>Low Blow</b>: an anchor shadow stays where the player stood, the player blinks behind
 *       the target and strikes; a return window allows swapping back to the anchor.</li>
 *   <li><b>Shadow Echo</b>: while the mark lives, every echoable spell hit is replayed after a
 *       delay by shadows passing through the target.</li>
 * </ul>
 *
 * <h3>Timings</h3>
 * Every delay is a tick count on the overworld game time, checked in {@link #onServerTick}.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class AssassinShadowManager {

    /**
     * Section name passed to every JsonConfigManager.getSystemDouble read in this class; each
     * reader clamps the value it gets back.
     */
    public static final String CONFIG_SECTION = "assassin_shadows";

    // Tick pacing of the striker cycle.
    private static final int RUSH_DASH_TICKS = 2;   // blink to the flank → strike
    /**
     * Ticks a striker stays at the flank after its blow before tickRush sends it home; with
     * RUSH_DASH_TICKS, a striker that dashes at tick T strikes at T + 2 and returns at T + 6.
     */
    private static final int RUSH_STAY_TICKS = 4;   // struck → blink home
    /**
     * Lifetime in ticks handed to spawnPassing for each shadow that sweeps through the target
     * during an echo replay.
     */
    private static final int ECHO_PASSING_TICKS = 10;
    /**
     * Radius used whenever a Rush or echo target is gone: nearestEnemy searches this far around
     * the last recorded target position.
     */
    private static final double RETARGET_RANGE_BLOCKS = 5.0;

    /**
     * All members are static; the private constructor keeps the class from being instantiated
     * elsewhere.
     */
    private AssassinShadowManager() {}

    // ---------------------------------------------------------------------------------------
    // Shared config reads
    // ---------------------------------------------------------------------------------------

    /** Field cap — how many shadows can be summoned at once. */
    public static int getMaxShadows() {
        // Clamps the configured value to 1..20 and then truncates: 25 gives 20, 0 gives 1, and 7.9
        // gives 7. The floor of 1 keeps onShadowSpawned from dissolving the shadow it has just
        // added.
        return (int) Math.max(1,
                Math.min(20, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "max_shadows_on_field", 7)));
    }

    /** Range around the player's old spot in which a swap looks for an enemy to strike. */
    private static double swapStrikeRange() {
        // Clamped to 0.5..16 blocks, so a configured 0 still searches half a block and a large
        // value cannot scan more than 16 blocks from the old spot.
        return Math.max(0.5,
                Math.min(16, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "swap_strike_range_blocks", 3)));
    }

    /** Ratio part of the swap strike, sent to the bridge as a percentage. */
    private static double swapStrikeRatio() {
        // Only a lower bound of 0 applies, with no upper clamp, so a configured 200 is passed
        // through as 200 percent.
        return Math.max(0, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "swap_strike_ratio_percent", 45));
    }

    /** Flat vanilla strike damage used only when LevelingMod is absent. */
    private static double swapStrikeStandalone() {
        // Floored at 0 with no upper bound; shadowStrike casts it to float for the vanilla damage
        // call.
        return Math.max(0, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "swap_strike_standalone_damage", 3));
    }

    /** Lifetime of the shadow spawned by the double shadow strike. */
    private static int passiveShadowLifetime() {
        // Clamped to 20..1200 ticks and truncated to int; onDoubleShadowStrike passes the result
        // straight to the shadow spawn.
        return (int) Math.max(20,
                Math.min(1200, JsonConfigManager.getSystemDouble(CONFIG_SECTION, "double_shadow_lifetime_ticks", 300)));
    }

    // ---------------------------------------------------------------------------------------
    // The shadow field
    // ---------------------------------------------------------------------------------------

    /** Per-player registry of the shadows currently summoned. */
    private static final Map<UUID, List<ShadowDanceShadowEntity>> FIELD = new ConcurrentHashMap<>();

    /**
     * Lifetime of a caster-owned shadow: the base lifetime, plus Shadow Rush's lingering bonus
     * when the owner has the {@code lingering_shadows} milestone and Shadow Rush is equipped.
     */
    public static int lifetimeFor(ServerPlayer owner, int baseTicks) {
        // The bonus needs all three checks to pass: spell data present, Shadow Rush learned at a
        // level that has the lingering_shadows milestone, and Shadow Rush in an equipped slot
        // (getSlotOf of 0 or more). Example: base 200 with a bonus of 60 gives 260. If any check
        // fails, the result is 200 unchanged.
        ShadowRushSpellDefinition rush = ShadowRushSpellDefinition.INSTANCE;
        PlayerSpellData data = owner.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (data == null) {
            return baseTicks;
        }
        // A level of 0 or below counts as not learned and skips the milestone lookup.
        int level = data.getLevel(rush.getId());
        if (level <= 0 || !rush.hasMilestone("lingering_shadows", level)) {
            return baseTicks;
        }
        EquippedSpellsData equipped = owner.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        return (equipped != null && equipped.getSlotOf(rush.getId()) >= 0)
                ? baseTicks + rush.getLingeringBonusTicks()
                : baseTicks;
    }

    /**
     * Register a freshly summoned shadow. Dissolves the oldest shadows while over the field cap
     * and mirrors the live count to LevelingBridge.
     */
    public static void onShadowSpawned(ServerPlayer owner, ShadowDanceShadowEntity shadow) {
        // New shadows are appended and removeIf keeps the order, so index 0 is always the oldest
        // entry and is the first one dissolved when the list is over the cap.
        List<ShadowDanceShadowEntity> list = FIELD.computeIfAbsent(owner.m_20148_(), id -> new ArrayList<>());
        // Entries failing the m_213877_ check are pruned before counting, so stale shadows do not
        // push live ones over the cap.
        list.removeIf(Entity::m_213877_);
        list.add(shadow);

        int max = getMaxShadows();
        // Example: cap 7 with 7 live shadows; the new one makes 8, so the oldest is taken out of
        // the list and then dissolved, leaving 7. Because it leaves the list before dissolve()
        // runs, a later onShadowRemoved for it finds nothing and sends no count.
        while (list.size() > max) {
            list.remove(0).dissolve();
        }
        // The bridge receives the size after pruning and capping.
        LevelingBridge.setAssassinShadowCount(owner, list.size());
    }

    /** Unregister a removed shadow; mirrors the count change to LevelingBridge when the owner is online. */
    public static void onShadowRemoved(ShadowDanceShadowEntity shadow) {
        // A shadow with no owner id cannot be matched to a FIELD key, so it is ignored.
        UUID ownerId = shadow.getOwnerId();
        if (ownerId == null) {
            return;
        }
        List<ShadowDanceShadowEntity> list = FIELD.get(ownerId);
        // Returns quietly when the shadow is not in the list, such as one already taken out by
        // onShadowSpawned or by the periodic cleanup, so no count is resent.
        if (list == null || !list.remove(shadow)) {
            return;
        }
        // An emptied list is dropped so that FIELD.isEmpty() can end onServerTick early when
        // nobody has shadows.
        if (list.isEmpty()) {
            FIELD.remove(ownerId);
        }
        // When the owner is not in the player list, only FIELD changes and no bridge call is made.
        MinecraftServer server = shadow.m_20194_();
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(ownerId);
        if (owner != null) {
            LevelingBridge.setAssassinShadowCount(owner, list.size());
        }
    }

    /** Snapshot of the player's live shadows in their current dimension. */
    public static List<ShadowDanceShadowEntity> getFieldShadows(ServerPlayer owner) {
        // Returns a new list, or the immutable empty list, so callers can loop over it while
        // shadows are spawned or removed. Shadows in a level other than the owner's current one
        // are left out but stay registered.
        List<ShadowDanceShadowEntity> list = FIELD.get(owner.m_20148_());
        if (list == null || list.isEmpty()) {
            return List.of();
        }
        List<ShadowDanceShadowEntity> alive = new ArrayList<>(list.size());
        for (ShadowDanceShadowEntity shadow : list) {
            if (!shadow.m_213877_() && shadow.m_9236_() == owner.m_9236_()) {
                alive.add(shadow);
            }
        }
        return alive;
    }

    // ---------------------------------------------------------------------------------------
    // Swap with a shadow
    // ---------------------------------------------------------------------------------------

    /**
     * Instant player ↔ shadow swap: both spots get a shadow burst and a sound, and the nearest
     * enemy within the swap strike range of the player's old spot takes a shadow strike.
     * Fails when the shadow is missing, removed or in another dimension.
     */
    public static boolean swapWithShadow(ServerPlayer player, ShadowDanceShadowEntity shadow) {
        // A rejected swap moves nothing and plays nothing; swapAfterLowBlow relies on the false
        // result to keep its window open.
        if (shadow == null || shadow.m_213877_() || shadow.m_9236_() != player.m_9236_()) {
            return false;
        }
        // Both positions and the player's yaw are captured before anything moves, because the
        // player is moved first and the shadow then needs the player's old spot and facing.
        ServerLevel level = player.m_284548_();
        Vec3 playerPos = player.m_20182_();
        float playerYaw = player.m_146908_();
        Vec3 shadowPos = shadow.m_20182_();

        ShadowDanceManager.shadowBurst(level, playerPos, 16);
        ShadowDanceManager.shadowBurst(level, shadowPos, 16);
        // The player takes the shadow's yaw but keeps their own pitch, and the shadow takes the
        // player's old yaw.
        ShadowDanceManager.moveTo(player, shadowPos, shadow.m_146908_(), player.m_146909_());
        shadow.moveShadowTo(playerPos, playerYaw);
        playAt(level, playerPos, ModSounds.ASSASSIN_SHADOW_SWAP.get(), 0.9F, 1.0F);
        playAt(level, shadowPos, ModSounds.ASSASSIN_SHADOW_SWAP.get(), 0.9F, 1.0F);
        SpellCastManager.broadcastGesture(player, "shadow_dance_return");

        // The enemy is searched around the player's old position, where the shadow now stands.
        // Base 0 means only the ratio part, or the flat standalone damage without the bridge,
        // applies. The gesture index is drawn from level.f_46441_.
        LivingEntity target = nearestEnemy(player, playerPos, swapStrikeRange());
        if (target != null) {
            shadowStrike(player, shadow, target, 0.0, swapStrikeRatio(), swapStrikeStandalone(),
                    level.f_46441_.m_188503_(6));
        }
        // The swap counts as a success even when no enemy was in range to strike.
        return true;
    }

    /**
     * One strike from a shadow: face the target's body center, strike pose, damage (through
     * LevelingBridge with the given parts, plain vanilla damage when absent), the slash, particles
     * and a sound. Returns whether the damage landed.
     */
    private static boolean shadowStrike(ServerPlayer owner, ShadowDanceShadowEntity shadow, LivingEntity target,
                                        double base, double ratio, double standalone, int gesture) {
        // With the bridge loaded, damage goes through dealSpellDamage with the owner in both
        // caster positions, the flag true and the OMBRE element id. Otherwise only the standalone
        // amount is dealt, and base and ratio are ignored.
        ServerLevel level = owner.m_284548_();
        shadow.faceTowards(target.m_20191_().m_82399_());
        shadow.playPose(ShadowDanceShadowEntity.strikePose(gesture));
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, owner, base, ratio, true,
                    SpellElementType.OMBRE.getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(owner.m_269291_().m_269075_(owner), (float) standalone);
        }
        // The slash, particles and sound play whether or not the damage landed; only the return
        // value tells callers about the hit.
        ShadowDanceSlashEntity.spawn(level, target, gesture);
        level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), 3, 0.2, 0.25, 0.2, 0.04);
        playAt(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0),
                ModSounds.ASSASSIN_SHADOW_STRIKE.get(), 0.85F, 0.9F + level.f_46441_.m_188501_() * 0.2F);
        return hit;
    }

    /**
     * Double shadow strike: a shadow appears beside the target and plays a strike (pose, slash,
     * sound) without dealing damage itself.
     */
    public static void onDoubleShadowStrike(ServerPlayer player, LivingEntity target) {
        // Nothing spawns when the player or target is missing or when the two are in different
        // levels.
        if (player == null || target == null || target.m_9236_() != player.m_9236_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // 70° off the target-to-player direction, to a random side.
        double toPlayer = Math.atan2(player.m_20189_() - target.m_20189_(), player.m_20185_() - target.m_20185_());
        // atan2(dz, dx) gives the direction from the target toward the player in the horizontal
        // plane. Adding 70 degrees on a random side puts the shadow off that line, at the flank
        // distance from aroundTarget.
        double side = level.f_46441_.m_188499_() ? 1.0 : -1.0;
        Vec3 spot = aroundTarget(target, toPlayer + side * Math.toRadians(70.0), 0.0);
        // The shadow only plays the strike visuals and deals no damage; it then stays for
        // passiveShadowLifetime ticks.
        ShadowDanceShadowEntity shadow = ShadowDanceShadowEntity.spawn(level, player, spot,
                yawTowards(spot, target), passiveShadowLifetime());
        // The same gesture index picks both the shadow's strike pose and the slash, so the two
        // match.
        int gesture = level.f_46441_.m_188503_(6);
        shadow.faceTowards(target.m_20191_().m_82399_());
        shadow.playPose(ShadowDanceShadowEntity.strikePose(gesture));
        ShadowDanceManager.shadowBurst(level, spot, 10);
        ShadowDanceSlashEntity.spawn(level, target, gesture);
        playAt(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0),
                ModSounds.ASSASSIN_SHADOW_STRIKE.get(), 0.8F, 0.95F + level.f_46441_.m_188501_() * 0.15F);
    }

    // ---------------------------------------------------------------------------------------
    // Shadow Rush — staggered strikers, then the return window
    // ---------------------------------------------------------------------------------------

    /** Per-shadow mini cycle: blink to a flank → strike → blink home. */
    private static final class RushShadow {
        /**
         * The entity this striker cycle moves; isMidRush matches field shadows against it by
         * identity.
         */
        final ShadowDanceShadowEntity shadow;
        /**
         * Stages only move upward, and 3 is final. Stage 3 is also set for a removed shadow, a
         * missing target at dash time, or when the Rush is sent home.
         */
        int stage;       // 0 = waiting to dash, 1 = at the flank, 2 = struck, 3 = done
        /**
         * For stage 0 this is the staggered start tick; after each transition tickRush resets it
         * to now plus that stage's delay.
         */
        long at;         // stage trigger tick
        /**
         * Captured at dash time, the step from stage 0 to 1. It stays null for a striker that
         * never dashed, which sendShadowsHome checks.
         */
        Vec3 home;
        /**
         * Facing restored together with home when the striker returns.
         */
        float homeYaw;

        /**
         * A new striker starts at stage 0 with no home set.
         */
        RushShadow(ShadowDanceShadowEntity shadow, long startTick) {
            this.shadow = shadow;
            this.at = startTick;
        }
    }

    /** An active Shadow Rush: the strikers' cycles + the return window. */
    private static final class Rush {
        /**
         * Spell and level are fixed at cast time, so damage and milestones use the values the Rush
         * started with.
         */
        final ShadowRushSpellDefinition spell;
        final int spellLevel;
        /**
         * Dimension of the caster at cast time; finding the player in any other dimension ends the
         * Rush with its cooldown.
         */
        final ResourceKey<Level> dimension;
        /**
         * Strikers in stagger order; the index also picks the flank slot and is passed to
         * shadowStrike as the gesture.
         */
        final List<RushShadow> shadows = new ArrayList<>();
        /**
         * rushTarget replaces this when the target is no longer valid, and it may become null when
         * no enemy is near lastTargetPos.
         */
        LivingEntity target;
        /**
         * Refreshed every time rushTarget sees a valid target, so retargeting searches around the
         * most recent known spot.
         */
        Vec3 lastTargetPos;
        /**
         * Set once every striker has reached stage 3, or right away when none were picked; after
         * that onServerTick only waits for windowEndTick.
         */
        boolean strikesDone;
        /**
         * Allows at most one swap per Rush; later calls to swapDuringRush return early.
         */
        boolean swapUsed;
        /**
         * Only meaningful after openRushWindow sets it; onServerTick reads it only once
         * strikesDone is true.
         */
        long windowEndTick;

        /**
         * lastTargetPos starts at the target's position, so a target lost before the first strike
         * still leaves a search center.
         */
        Rush(ShadowRushSpellDefinition spell, int spellLevel, ResourceKey<Level> dimension, LivingEntity target) {
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.dimension = dimension;
            this.target = target;
            this.lastTargetPos = target.m_20182_();
        }
    }

    /** Active Rushes by caster, one entry per UUID. */
    private static final Map<UUID, Rush> RUSHES = new ConcurrentHashMap<>();

    /**
     * The isEmpty test comes before the key lookup; the entry exists from startRush until
     * finishRush, logout, or the player disappearing from the player list.
     */
    public static boolean isRushActive(UUID playerId) {
        return !RUSHES.isEmpty() && RUSHES.containsKey(playerId);
    }

    /**
     * Launch a Rush against {@code target}: summon the new shadows, then every field shadow within
     * the shadow reach of the target gets the staggered striker cycle. Without any striker the
     * return window opens right away.
     */
    public static void startRush(ServerPlayer player, ShadowRushSpellDefinition spell, int spellLevel,
                                 LivingEntity target) {
        // A recast replaces the running Rush without starting its cooldown, since only
        // sendShadowsHome runs for it and finishRush does not.
        Rush previous = RUSHES.remove(player.m_20148_());
        if (previous != null) {
            sendShadowsHome(previous); // a recast sends the previous strikers home
        }

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();

        // Summon fan — alternating sides behind the player so arrivals don't stack.
        double yawRad = Math.toRadians(player.m_146908_());
        // right and back are horizontal vectors derived from the player's yaw, so the fan keeps
        // its shape relative to where the player faces.
        Vec3 right = new Vec3(-Math.cos(yawRad), 0.0, -Math.sin(yawRad));
        Vec3 back = new Vec3(Math.sin(yawRad), 0.0, -Math.cos(yawRad));
        int summoned = spell.getSummonedShadows();
        for (int i = 0; i < summoned; i++) {
            // Even i go to one side and odd i to the other, and each pair steps further out and
            // further back. i = 0 and 1 sit 1.4 blocks to either side and 0.6 back; i = 2 and 3
            // sit 2.8 to either side and 1.0 back.
            double sideways = (i % 2 == 0 ? 1.4 : -1.4) * (1 + i / 2);
            Vec3 spot = origin.m_82549_(right.m_82490_(sideways))
                    .m_82549_(back.m_82490_(0.6 + 0.4 * (i / 2)));
            // Spawning happens before the field is read below. Each new shadow faces the player's
            // yaw and lives for the spell's shadow lifetime.
            ShadowDanceShadowEntity.spawn(level, player, spot, player.m_146908_(), spell.getShadowLifetimeTicks());
            ShadowDanceManager.shadowBurst(level, spot, 14);
        }
        playAt(level, origin, ModSounds.ASSASSIN_SHADOW_SWAP.get(), 1.0F, 0.7F);

        // The first striker dashes 3 ticks after the cast.
        long start = level.m_46467_() + 3L;
        Rush rush = new Rush(spell, spellLevel, level.m_46472_(), target);
        // Only shadows within reach of the target strike, one strike interval apart.
        double reach = spell.getShadowReach();
        for (ShadowDanceShadowEntity shadow : getFieldShadows(player)) {
            // The reach is squared for the comparison with m_20280_, so reach 6 admits shadows
            // whose value is up to 36.
            if (shadow.m_20280_(target) > reach * reach) {
                continue;
            }
            // Each accepted shadow starts one strike interval after the previous accepted one.
            // With an interval of 4 and a cast at tick 100, strikers dash at 103, 107 and 111.
            // Skipped shadows leave no gap, because the offset uses the list size.
            rush.shadows.add(new RushShadow(shadow, start + (long) rush.shadows.size() * spell.getStrikeIntervalTicks()));
        }
        // The Rush is registered before the window check, so finishRush, reached on a zero window,
        // finds and removes this entry.
        RUSHES.put(player.m_20148_(), rush);
        // With no shadow in reach there are no strikes at all; the Rush goes straight to its
        // return window or, for a zero window, to its cooldown.
        if (rush.shadows.isEmpty()) {
            rush.strikesDone = true;
            openRushWindow(player, rush);
        }
    }

    /** Advance the striker cycles; open the return window once they're all home. */
    private static void tickRush(ServerPlayer player, Rush rush, long now) {
        // allDone uses each striker's stage as it was when the loop reached it, so a striker that
        // gets to stage 3 during this call still counts as not done. Example: a lone striker
        // dashes at 103, strikes at 105 and goes home at 109, and the window opens at tick 110.
        ServerLevel level = player.m_284548_();
        int count = rush.shadows.size();
        boolean allDone = true;
        for (int i = 0; i < count; i++) {
            RushShadow rs = rush.shadows.get(i);
            if (rs.stage == 3){
                continue;
            }
            allDone = false;
            // A shadow removed mid-cycle is only marked done; it is not moved home.
            if (rs.shadow.m_213877_()) {
                rs.stage = 3;
                continue;
            }
            // Strikers wait here until their scheduled tick; the stagger and the dash and stay
            // delays all pass through this check.
            if (now < rs.at) {
                continue;
            }
            if (rs.stage == 0) {
                // The target is resolved at dash time as well, so a striker whose target is gone,
                // with no replacement near lastTargetPos, skips its whole cycle.
                LivingEntity target = rushTarget(player, rush);
                if (target == null) {
                    rs.stage = 3;
                    continue;
                }
                // home is the shadow's spot just before it moves, which is where stage 2 and
                // sendShadowsHome return it.
                rs.home = rs.shadow.m_20182_();
                rs.homeYaw = rs.shadow.m_146908_();
                // Even flanks around the target, aligned with the player's approach.
                double toPlayer = Math.atan2(player.m_20189_() - target.m_20189_(), player.m_20185_() - target.m_20185_());
                // Flank slots are spread evenly by striker index: with 4 strikers they sit at the
                // player-facing angle plus 0, 90, 180 and 270 degrees. count includes finished
                // strikers, so the slots stay fixed as others finish.
                Vec3 spot = aroundTarget(target, toPlayer + i * (2 * Math.PI / Math.max(1, count)), 0.0);
                ShadowDanceManager.shadowBurst(level, rs.home, 8);
                rs.shadow.moveShadowTo(spot, yawTowards(spot, target));
                // Pose byte 1 is held at the flank and byte 0 is set on the way home;
                // sendShadowsHome also resets to 0.
                rs.shadow.playPose((byte) 1);
                rs.stage = 1;
                rs.at = now + RUSH_DASH_TICKS;
            } else if (rs.stage == 1) {
                // The target is resolved again at strike time. If none is found, the striker still
                // moves on and blinks home without a blow.
                LivingEntity target = rushTarget(player, rush);
                if (target != null) {
                    // The striker index doubles as the gesture, and isLastStriker decides whether
                    // the coup de grace rule can apply.
                    strikeForRush(player, rush, rs, target, i, isLastStriker(rush, i));
                }
                rs.stage = 2;
                rs.at = now + RUSH_STAY_TICKS;
            } else {
                rs.shadow.moveShadowTo(rs.home, rs.homeYaw);
                rs.shadow.playPose((byte) 0);
                ShadowDanceManager.shadowBurst(level, rs.home, 6);
                rs.stage = 3;
            }
        }
        // strikesDone is set first, so onServerTick stops calling this method. If a swap was
        // already used, the Rush ends with its cooldown at once; otherwise the return window
        // opens.
        if (allDone) {
            rush.strikesDone = true;
            if (rush.swapUsed) {
                finishRush(player, rush, true);
            } else {
                openRushWindow(player, rush);
            }
        }
    }

    /**
     * One striker's blow: at the {@code coup_de_grace} milestone the last striker's damage is
     * multiplied when the target is below the health threshold. A landed hit is reported to
     * {@link SpellProgressionManager#onSpellHit}.
     */
    private static void strikeForRush(ServerPlayer player, Rush rush, RushShadow rs, LivingEntity target,
                                      int index, boolean last) {
        // All three damage parts get the same multiplier, so the bonus applies on both the bridge
        // path and the standalone path. Example: a target at 8 of 20 health with a threshold of 50
        // percent is below 10 and qualifies; multiplier 2 turns base 4, ratio 60 and standalone 3
        // into 8, 120 and 6.
        ShadowRushSpellDefinition spell = rush.spell;
        double base = spell.getBaseDamage(rush.spellLevel);
        double ratio = spell.getRatioPercent(rush.spellLevel);
        double standalone = spell.getStandaloneDamage(rush.spellLevel);
        if (last && spell.hasMilestone("coup_de_grace", rush.spellLevel)
                && target.m_21223_() < target.m_21233_() * spell.getCoupDeGraceHealthPercent() / 100.0) {
            double mult = spell.getCoupDeGraceMultiplier();
            base *= mult;
            ratio *= mult;
            standalone *= mult;
            // The particle burst marks a coup de grace even if the strike then fails to land.
            player.m_284548_().m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 20, 0.4, 0.5, 0.4, 0.06);
        }
        // Only a landed hit is reported to SpellProgressionManager.onSpellHit.
        if (shadowStrike(player, rs.shadow, target, base, ratio, standalone, index)) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    /** True when no later live striker is still waiting to dash — the coup de grace deliverer. */
    private static boolean isLastStriker(Rush rush, int index) {
        // Only later strikers still at stage 0 and passing the m_213877_ check count as waiting.
        // Example: with strikers 0 to 2 and striker 2 removed, striker 1 is last, because no later
        // striker is both waiting and live.
        for (int j = index + 1; j < rush.shadows.size(); j++) {
            RushShadow next = rush.shadows.get(j);
            if (next.stage == 0 && !next.shadow.m_213877_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The Rush's target; once it is no longer valid, the nearest enemy within 5 blocks of its last
     * known position takes over. {@code null} when no enemy is in range.
     */
    private static LivingEntity rushTarget(ServerPlayer player, Rush rush) {
        // A target stays valid while the m_6084_ and m_213877_ checks pass, it shares the player's
        // level, and SpellCastManager.canAffect allows it; each valid check refreshes
        // lastTargetPos.
        LivingEntity target = rush.target;
        if (target != null && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == player.m_9236_() && SpellCastManager.canAffect(player, target)) {
            rush.lastTargetPos = target.m_20182_();
            return target;
        }
        // The replacement is stored in rush.target, so later strikers keep attacking it instead of
        // searching again. A null result is stored too, and the next call searches again around
        // the same lastTargetPos.
        rush.target = nearestEnemy(player, rush.lastTargetPos, RETARGET_RANGE_BLOCKS);
        if (rush.target != null) {
            rush.lastTargetPos = rush.target.m_20182_();
        }
        return rush.target;
    }

    /**
     * Open the return window. A window of 0 closes the Rush on the spot (the cooldown runs right
     * away). Otherwise the cooldown is deferred until the window expires or a swap ends it early.
     */
    private static void openRushWindow(ServerPlayer player, Rush rush) {
        // Example: a 40-tick window opened at tick 500 keeps the Rush until onServerTick sees tick
        // 540 or later; finishRush then starts the cooldown.
        int window = rush.spell.getReturnWindowTicks();
        if (window <= 0) {
            finishRush(player, rush, true);
        } else {
            rush.windowEndTick = player.m_9236_().m_46467_() + window;
        }
    }

    /**
     * Swap to the field shadow farthest from the target, skipping strikers mid-cycle. A successful
     * swap is used once; the Rush ends with its cooldown when the strikes are already done. In
     * another dimension the Rush is closed with its cooldown.
     */
    public static void swapDuringRush(ServerPlayer player) {
        // Nothing happens without an active Rush or after its one swap has been used.
        Rush rush = RUSHES.get(player.m_20148_());
        if (rush == null || rush.swapUsed) {
            return;
        }
        // Leaving the cast dimension closes the Rush with its cooldown and performs no swap.
        if (player.m_9236_().m_46472_() != rush.dimension) {
            finishRush(player, rush, true);
            return;
        }
        // Distances are measured from the live target if it still passes m_6084_, otherwise from
        // the last recorded spot.
        Vec3 from = rush.target != null && rush.target.m_6084_() ? rush.target.m_20182_() : rush.lastTargetPos;
        ShadowDanceShadowEntity farthest = null;
        // best starts below any squared distance, so the first eligible shadow is always taken.
        // Later ones replace it only when strictly farther, so a tie keeps the earlier one in
        // summoning order.
        double best = -1.0;
        for (ShadowDanceShadowEntity shadow : getFieldShadows(player)) {
            if (isMidRush(rush, shadow)) {
                continue; // blinking between target and home — not a place to land
            }
            double d = shadow.m_20182_().m_82557_(from);
            if (d > best) {
                best = d;
                farthest = shadow;
            }
        }
        // swapUsed stays false after a failed swap, so the player can try again.
        if (farthest == null || !swapWithShadow(player, farthest)) {
            return; // no shadow to land on, or the swap was rejected
        }
        rush.swapUsed = true;
        // Once the strikes are done, the return window is all that is left, so the swap closes the
        // Rush with its cooldown.
        if (rush.strikesDone) {
            finishRush(player, rush, true);
        }
        // Strikers still mid-cycle finish at their own pace; once they are all home,
        // tickRush() sees swapUsed and ends the Rush with its cooldown.
    }

    /**
     * Only strikers at the flank or just after their blow are excluded. A shadow waiting to dash,
     * one already home, or one not in this Rush is a valid landing spot.
     */
    private static boolean isMidRush(Rush rush, ShadowDanceShadowEntity shadow) {
        for (RushShadow rs : rush.shadows) {
            if (rs.shadow == shadow) {
                return rs.stage == 1 || rs.stage == 2;
            }
        }
        return false;
    }

    /** End the Rush: strikers blink home and lose their pose, and the cooldown starts when asked. */
    private static void finishRush(ServerPlayer player, Rush rush, boolean cooldown) {
        // The entry is removed by the player's UUID before the strikers are sent home; every call
        // site in this class passes true for the cooldown.
        RUSHES.remove(player.m_20148_());
        sendShadowsHome(rush);
        if (cooldown) {
            SpellCastManager.startCooldown(player, rush.spell);
        }
    }

    /**
     * Only strikers that dashed (stage 1 or 2) and still have a home are moved back. Every striker
     * ends at stage 3, so tickRush would skip them all.
     */
    private static void sendShadowsHome(Rush rush) {
        for (RushShadow rs : rush.shadows) {
            if ((rs.stage == 1 || rs.stage == 2) && !rs.shadow.m_213877_() && rs.home != null) {
                rs.shadow.moveShadowTo(rs.home, rs.homeYaw);
                rs.shadow.playPose((byte) 0);
            }
            rs.stage = 3;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Low Blow — anchor shadow + blink strike, return window
    // ---------------------------------------------------------------------------------------

    /** An active Low Blow awaiting its return window: the anchor shadow to swap back to. */
    private record LowBlow(LowBlowSpellDefinition spell, ShadowDanceShadowEntity baseShadow,
                           ResourceKey<Level> dimension, long windowEndTick) {}

    /** Active Low Blows by caster (one entry per UUID, like Rush). */
    private static final Map<UUID, LowBlow> LOW_BLOWS = new ConcurrentHashMap<>();

    /**
     * Same isEmpty short-circuit as isRushActive; the entry exists while a return window is
     * pending.
     */
    public static boolean isLowBlowActive(UUID playerId) {
        return !LOW_BLOWS.isEmpty() && LOW_BLOWS.containsKey(playerId);
    }

    /**
     * Launch a Low Blow: find the target and the spot behind it (none = only the cooldown starts),
     * leave the anchor shadow, blink behind the target and strike, and — at {@code double_low_blow}
     * — a second shadow strikes from a flank with scaled damage. Without a return window the
     * cooldown runs right away.
     */
    public static void startLowBlow(ServerPlayer player, LowBlowSpellDefinition spell, int spellLevel) {
        // With no target, or no usable spot behind it, the cast costs its cooldown and nothing
        // else happens; an earlier Low Blow window is left as it was.
        LivingEntity target = spell.findTarget(player);
        Vec3 spot = target == null ? null : ShadowDanceManager.spotBehind(player, target, null);
        if (target == null || spot == null) {
            SpellCastManager.startCooldown(player, spell);
            return;
        }
        // A second Low Blow supersedes the first: the superseded cast gets its cooldown now.
        LowBlow previous = LOW_BLOWS.remove(player.m_20148_());
        // The earlier window is closed with its cooldown, and its anchor can no longer be swapped
        // back to.
        if (previous != null) {
            SpellCastManager.startCooldown(player, previous.spell());
        }
        player.m_8127_();

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();

        // The anchor shadow waits where the player stands.
        ShadowDanceShadowEntity base = ShadowDanceShadowEntity.spawn(level, player, origin,
                player.m_146908_(), spell.getShadowLifetimeTicks());
        // The anchor is spawned before the blink, at the origin captured above, so it marks the
        // spot the player leaves; swapAfterLowBlow swaps back to it.
        ShadowDanceManager.shadowBurst(level, origin, 20);
        playAt(level, origin, ModSounds.ASSASSIN_SHADOW_SWAP.get(), 0.9F, 1.1F);

        // The blink: arrive behind the target and look straight at it.
        Vec3 look = target.m_20191_().m_82399_().m_82546_(spot.m_82520_(0.0, player.m_20192_(), 0.0));
        // look runs from eye height at the arrival spot to the center of the target's box, so yaw
        // and pitch aim at the target's middle rather than its feet. The yaw uses the same -90
        // offset as yawTowards.
        float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)) * 57.2957763671875);
        // The position and the computed facing are applied together in one moveTo call.
        ShadowDanceManager.moveTo(player, spot, yaw, pitch);
        ShadowDanceManager.shadowBurst(level, spot, 14);
        SpellCastManager.broadcastGesture(player, "laceration_slash_a");

        if (spell.hasMilestone("double_low_blow", spellLevel)) {
            // The flank is the target-to-arrival direction plus or minus 1.6 radians, so the
            // second shadow stands off to one side of the line between target and player.
            double side = Math.atan2(spot.f_82481_ - target.m_20189_(), spot.f_82479_ - target.m_20185_())
                    + (level.f_46441_.m_188499_() ? 1.6 : -1.6);
            Vec3 at = aroundTarget(target, side, 0.0);
            ShadowDanceShadowEntity second = ShadowDanceShadowEntity.spawn(level, player, at,
                    yawTowards(at, target), spell.getShadowLifetimeTicks());
            ShadowDanceManager.shadowBurst(level, at, 12);
            // The second shadow's hit is scaled by the double damage percent.
            double f = spell.getDoubleDamagePercent() / 100.0;
            if (shadowStrike(player, second, target, spell.getBaseDamage(spellLevel) * f,
                    spell.getRatioPercent(spellLevel) * f, spell.getStandaloneDamage(spellLevel) * f,
                    level.f_46441_.m_188503_(6))) {
                SpellProgressionManager.onSpellHit(player, spell, target);
            }
        }

        // The Low Blow itself.
        boolean hit;
        // Unlike shadowStrike, the main blow passes the spell's own physical flag and element to
        // the bridge.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(player, target, player,
                    spell.getBaseDamage(spellLevel), spell.getRatioPercent(spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(player.m_269291_().m_269075_(player), (float) spell.getStandaloneDamage(spellLevel));
        }
        // The slash always uses gesture 0 and plays even on a miss.
        ShadowDanceSlashEntity.spawn(level, target, 0);
        level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.75,
                target.m_20189_(), 4, 0.2, 0.15, 0.2, 0.04);
        playAt(level, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0),
                ModSounds.ASSASSIN_SHADOW_STRIKE.get(), 1.0F, 1.0F);

        // The double_low_blow hit and the main hit each report separately to
        // SpellProgressionManager.onSpellHit.
        if (hit) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
        // The effect needs a landed hit, a target still passing m_6084_, a positive slow duration
        // and the throat_slit milestone. With the bridge the duration may be rescaled, and a
        // result of 0 or less skips the effect.
        if (hit && target.m_6084_() && spell.getSlowTicks() > 0
                && spell.hasMilestone("throat_slit", spellLevel)) {
            int ticks = LevelingBridge.isLoaded()
                    ? LevelingBridge.scaleAlterationDuration(target, player, spell.getSlowTicks())
                    : spell.getSlowTicks();
            if (ticks > 0) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks,
                        spell.getSlowAmplifier(), false, true, true), player);
            }
        }

        // A window of 0 or less starts the cooldown now and stores nothing. Otherwise the anchor
        // is kept until the level time plus the window, and the cooldown waits for a swap, expiry,
        // death, logout or a dimension change.
        int window = spell.getReturnWindowTicks();
        if (window <= 0) {
            SpellCastManager.startCooldown(player, spell);
        } else {
            LOW_BLOWS.put(player.m_20148_(),
                    new LowBlow(spell, base, level.m_46472_(), level.m_46467_() + window));
        }
    }

    /**
     * Swap back to the anchor shadow during the return window; a successful swap starts the
     * cooldown. In another dimension the Low Blow is closed with its cooldown.
     */
    public static void swapAfterLowBlow(ServerPlayer player) {
        // Without a pending window the call does nothing.
        LowBlow state = LOW_BLOWS.get(player.m_20148_());
        if (state == null) {
            return;
        }
        // Being in another dimension gives up the swap and starts the cooldown.
        if (player.m_9236_().m_46472_() != state.dimension()) {
            finishLowBlow(player, state);
            return;
        }
        // swapWithShadow() rejects a removed anchor itself; a rejected swap leaves the window open.
        if (swapWithShadow(player, state.baseShadow())) {
            finishLowBlow(player, state);
        }
    }

    /**
     * Removes the entry by UUID and starts the stored spell's cooldown; the swap, expiry, death
     * and dimension-change paths all end here.
     */
    private static void finishLowBlow(ServerPlayer player, LowBlow state) {
        LOW_BLOWS.remove(player.m_20148_());
        SpellCastManager.startCooldown(player, state.spell());
    }

    // ---------------------------------------------------------------------------------------
    // Shadow Echo — mark window, then shadows replay each recorded hit
    // ---------------------------------------------------------------------------------------

    /** An active mark: the echo spell, its level, and until when the mark lives. */
    private record EchoState(ShadowEchoSpellDefinition spell, int spellLevel, long untilTick) {}

    /** One echoable hit, about to be replayed. */
    private record PendingEcho(UUID ownerId, String spellId, LivingEntity target, Vec3 targetPos,
                               double damage, long dueTick, ShadowEchoSpellDefinition echo, int echoLevel) {}

    /** Active marks by caster (one entry per UUID, like Rush). */
    private static final Map<UUID, EchoState> ECHOES = new ConcurrentHashMap<>();
    /** Queued replays in the order they were recorded. */
    private static final ArrayDeque<PendingEcho> PENDING = new ArrayDeque<>();
    /** Living Echo cooldown clock: per caster + spell, the tick of the last born shadow. */
    private static final Map<String, Long> LIVING_ECHO_LAST = new ConcurrentHashMap<>();

    /** Activate the mark: remember its window, burst every field shadow and the caster. */
    public static void startEcho(ServerPlayer player, ShadowEchoSpellDefinition spell, int spellLevel) {
        // A recast replaces the mark and restarts its window from now, with a duration that
        // depends on the spell level. Replays already queued keep the echo spell and level they
        // were recorded with.
        ServerLevel level = player.m_284548_();
        ECHOES.put(player.m_20148_(), new EchoState(spell, spellLevel,
                level.m_46467_() + spell.getDurationTicks(spellLevel)));
        for (ShadowDanceShadowEntity shadow : getFieldShadows(player)) {
            ShadowDanceManager.shadowBurst(level, shadow.m_20182_(), 10);
        }
        ShadowDanceManager.shadowBurst(level, player.m_20182_(), 14);
        playAt(level, player.m_20182_(), ModSounds.ASSASSIN_SHADOW_SWAP.get(), 0.8F, 0.6F);
        SpellCastManager.broadcastGesture(player, "shadow_dance_return");
    }

    /**
     * Record a hit for replay while the caster's mark lives. Only Assassin spells other than
     * Shadow Echo and Shadow Rush are echoable. The damage comes from
     * {@code LevelingBridge.getLastSpellHitDamage()}, or from the spell's standalone damage at the
     * caster's level without LevelingMod.
     */
    public static void onSpellHit(ServerPlayer caster, ISpellDefinition spell, LivingEntity target) {
        // The ECHOES.isEmpty test returns before any lookup when no mark is active anywhere.
        if (ECHOES.isEmpty() || caster == null || spell == null || target == null) {
            return;
        }
        EchoState echo = ECHOES.get(caster.m_20148_());
        if (echo == null) {
            return;
        }
        long now = caster.m_9236_().m_46467_();
        // An expired mark is removed here, on the first hit after its end tick, and also by the
        // trail loop in onServerTick. A hit exactly at untilTick is still recorded.
        if (now > echo.untilTick()) {
            ECHOES.remove(caster.m_20148_());
            return;
        }
        if (!isEchoable(spell)) {
            return;
        }
        double damage;
        // With the bridge, the damage is whatever getLastSpellHitDamage reports when this is
        // called. Without it, the standalone damage at the caster's level is used, with the level
        // held to at least 1.
        if (LevelingBridge.isLoaded()) {
            damage = LevelingBridge.getLastSpellHitDamage();
        } else {
            PlayerSpellData data = caster.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
            damage = spell.getStandaloneDamage(data == null ? 1 : Math.max(1, data.getLevel(spell.getId())));
        }
        // The negated comparison also rejects NaN, since NaN > 0.0 is false.
        if (!(damage > 0.0)) {
            return; // hit without any damage — nothing to echo
        }
        // The echo spell and level are copied into the entry, dueTick is now plus the echo delay,
        // and the target's position is kept as the center for retargeting.
        PENDING.addLast(new PendingEcho(caster.m_20148_(), spell.getId(), target, target.m_20182_(),
                damage, now + echo.spell().getDelayTicks(), echo.spell(), echo.spellLevel()));
    }

    /** Assassin spells are echoable, except Shadow Echo and Shadow Rush themselves. */
    private static boolean isEchoable(ISpellDefinition spell) {
        // Shadow Echo and Shadow Rush are excluded by id even if their cards include assassin; a
        // null card list counts as not echoable.
        if ("shadow_echo".equals(spell.getId()) || "shadow_rush".equals(spell.getId())) {
            return false;
        }
        List<String> cards = spell.getAllowedCardIds();
        return cards != null && cards.contains("assassin");
    }

    /**
     * Replay one recorded hit: every non-echo-born field shadow within reach of the target sends a
     * passing shadow through it, each dealing the echo share of the recorded damage. A dead target
     * is replaced by the nearest enemy within 5 blocks; nothing found = nothing replayed.
     */
    private static void replay(MinecraftServer server, PendingEcho pending) {
        // An owner who is offline or fails m_6084_ drops the replay; the entry has already been
        // polled, so it is not retried.
        ServerPlayer owner = server.m_6846_().m_11259_(pending.ownerId());
        if (owner == null || !owner.m_6084_()) {
            return;
        }
        ServerLevel level = owner.m_284548_();
        LivingEntity target = pending.target();
        // The recorded target is replaced when it is missing, fails m_6084_, fails the m_213877_
        // check or sits in another level than the owner, searching around the position saved when
        // the hit was recorded.
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != level) {
            target = nearestEnemy(owner, pending.targetPos(), RETARGET_RANGE_BLOCKS);
        }
        if (target == null) {
            return;
        }

        ShadowEchoSpellDefinition echo = pending.echo();
        double reach = echo.getShadowReach();
        List<ShadowDanceShadowEntity> shadows = new ArrayList<>();
        // Echo-born shadows are skipped, and only shadows within the echo reach of the current
        // target count. Each counted shadow produces one passing strike.
        for (ShadowDanceShadowEntity shadow : getFieldShadows(owner)) {
            if (shadow.isEchoBorn() || shadow.m_20280_(target) > reach * reach) {
                continue; // echo-born never replays; out-of-range = not a replaying shadow
            }
            shadows.add(shadow);
        }
        if (shadows.isEmpty()) {
            return; // no shadow in range — the hit is not replayed
        }

        // Every passing strike deals the same share. Example: recorded damage 10 at 40 percent
        // gives 4 per strike, so 3 shadows in range deal 12 in total while the target lasts.
        double amount = pending.damage() * echo.getEchoDamagePercent(pending.echoLevel()) / 100.0;
        // A random starting angle, then equal steps of 2π/count; with 3 shadows the passing spots
        // sit 120 degrees apart.
        double offset = level.f_46441_.m_188500_() * 2 * Math.PI;
        int count = shadows.size();
        Vec3 lastSpot = target.m_20182_();
        for (int i = 0; i < count; i++) {
            // If a strike leaves the target failing m_6084_, the remaining strikes move to the
            // nearest enemy around where it stood; if none is found the loop ends early.
            if (!target.m_6084_()) {
                target = nearestEnemy(owner, lastSpot, RETARGET_RANGE_BLOCKS);
                if (target == null) {
                    break;
                }
            }
            Vec3 spot = aroundTarget(target, offset + i * (2 * Math.PI / count), 0.0);
            lastSpot = target.m_20182_();
            int gesture = level.f_46441_.m_188503_(6);
            ShadowDanceShadowEntity.spawnPassing(level, owner, spot, yawTowards(spot, target),
                    ECHO_PASSING_TICKS, ShadowDanceShadowEntity.strikePose(gesture));
            
            // The field shadow at the same index only gives off particles at its own position; it
            // does not move.
            ShadowDanceShadowEntity source = shadows.get(i);
            level.m_8767_(ParticleTypes.f_123755_, source.m_20185_(), source.m_20186_() + 1.0,
                    source.m_20189_(), 4, 0.2, 0.4, 0.2, 0.01);
            
            ShadowDanceManager.shadowBurst(level, spot, 6);
            // Echo strikes go through dealAlterationTickDamage instead of dealSpellDamage, and
            // this method does not call onSpellHit for them.
            if (LevelingBridge.isLoaded()) {
                LevelingBridge.dealAlterationTickDamage(owner, target, amount);
            } else {
                target.f_19802_ = 0;
                target.m_6469_(owner.m_269291_().m_269075_(owner), (float) amount);
            }
            // The slash index is offset by the strike's position in the loop.
            ShadowDanceSlashEntity.spawn(level, target, gesture + i);
        }
        // One sound per replay, at the last spot a strike was placed.
        playAt(level, lastSpot.m_82520_(0.0, 1.0, 0.0), ModSounds.ASSASSIN_SHADOW_STRIKE.get(),
                0.75F, 0.8F + level.f_46441_.m_188501_() * 0.2F);

        // Living Echo — a new echo-born shadow stands beside the last spot, once per cooldown.
        if (target != null && echo.hasMilestone("living_echo", pending.echoLevel())) {
            // The cooldown clock is kept per owner and per echoed spell id, so each echoed spell
            // has its own clock. Example: cooldown 100 after a birth at tick 400; a replay at 480
            // spawns nothing, and one at 500 spawns a shadow.
            String key = pending.ownerId() + ":" + pending.spellId();
            long now = level.m_46467_();
            Long last = LIVING_ECHO_LAST.get(key);
            if (last == null || now - last >= echo.getLivingEchoCooldownTicks()) {
                LIVING_ECHO_LAST.put(key, now);
                // The born shadow stands 1.4 blocks farther out than the flank distance, around
                // lastSpot, half a step (π/count) past the first passing spot, so it sits between
                // two passing spots.
                Vec3 spot = aroundTarget(lastSpot, target, offset + Math.PI / count, 1.4);
                ShadowDanceShadowEntity born = ShadowDanceShadowEntity.spawn(level, owner, spot,
                        yawTowards(spot, target), echo.getLivingEchoShadowLifetimeTicks());
                // Marked echo-born so that later replays skip it as a source.
                born.markEchoBorn();
                ShadowDanceManager.shadowBurst(level, spot, 14);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Tick, death, disconnect
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so state advances once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Returns before the server lookup when no state exists. PENDING is included, so queued
        // replays still fire after their mark has ended.
        if (FIELD.isEmpty() && RUSHES.isEmpty() && ECHOES.isEmpty() && PENDING.isEmpty() && LOW_BLOWS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Every due tick and window in this pass is compared against this single value.
        long now = server.m_129783_().m_46467_();

        // Rush cycles + deferred windows.
        if (!RUSHES.isEmpty()) {
            // Loops over a copy of the entries because finishRush removes from RUSHES inside the
            // loop.
            for (var entry : new ArrayList<>(RUSHES.entrySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                Rush rush = entry.getValue();
                // A player missing from the player list loses the Rush without a cooldown and
                // without strikers being sent home.
                if (player == null) {
                    RUSHES.remove(entry.getKey());
                    continue;
                }
                if (!player.m_6084_() || player.m_9236_().m_46472_() != rush.dimension) {
                    finishRush(player, rush, true); // dead or in another dimension: end with the cooldown
                    continue;
                }
                // Running strikes come first; the window deadline is only checked once the strikes
                // are done.
                if (!rush.strikesDone) {
                    tickRush(player, rush, now);
                } else if (now >= rush.windowEndTick) {
                    finishRush(player, rush, true);
                }
            }
        }

        // Due echo replays, in queue order.
        while (!PENDING.isEmpty() && PENDING.peekFirst().dueTick() <= now) {
            // Entries are taken from the head while due. The loop stops at the first entry not yet
            // due, so no entry runs before those queued ahead of it.
            replay(server, PENDING.pollFirst());
        }

        // Low Blow return windows: expiry or death ends them with the cooldown.
        if (!LOW_BLOWS.isEmpty()) {
            for (var entry : new ArrayList<>(LOW_BLOWS.entrySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                // A missing player only loses the entry; the logout handler sets the cooldown for
                // players who leave.
                if (player == null) {
                    LOW_BLOWS.remove(entry.getKey());
                } else if (now >= entry.getValue().windowEndTick() || !player.m_6084_()) {
                    finishLowBlow(player, entry.getValue());
                }
            }
        }

        // A sparse shadow trail around the caster while the mark lives.
        if (now % 10L == 0L && !ECHOES.isEmpty()) {
            // Runs every 10 ticks. Expired marks are also removed here, so ECHOES can empty
            // without another hit.
            for (var entry : new ArrayList<>(ECHOES.entrySet())) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                if (player == null || now > entry.getValue().untilTick()) {
                    ECHOES.remove(entry.getKey());
                    continue;
                }
                player.m_284548_().m_8767_(ParticleTypes.f_123755_, player.m_20185_(), player.m_20186_() + 0.2,
                        player.m_20189_(), 3, 0.3, 0.1, 0.3, 0.01);
            }
        }

        // Field cleanup once a second.
        if (now % 20L == 0L && !FIELD.isEmpty()) {
            // Every 20 ticks, entries failing the m_213877_ check are pruned. The bridge count is
            // resent only when something was pruned and the owner is online.
            for (var entry : new ArrayList<>(FIELD.entrySet())) {
                List<ShadowDanceShadowEntity> list = entry.getValue();
                if (list.removeIf(Entity::m_213877_)) {
                    if (list.isEmpty()) {
                        FIELD.remove(entry.getKey());
                    }
                    ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                    if (player != null) {
                        LevelingBridge.setAssassinShadowCount(player, list.size());
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only players are handled. A dying player loses the mark, the Low Blow window and the
        // Rush; the last two end with their cooldown.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!ECHOES.isEmpty()) {
            ECHOES.remove(player.m_20148_()); // death ends the mark
        }
        // The isEmpty tests skip map lookups when nothing of that kind is active.
        LowBlow lowBlow = LOW_BLOWS.isEmpty() ? null : LOW_BLOWS.get(player.m_20148_());
        if (lowBlow != null) {
            finishLowBlow(player, lowBlow);
        }
        if (RUSHES.isEmpty()) {
            return;
        }
        Rush rush = RUSHES.get(player.m_20148_());
        if (rush != null) {
            finishRush(player, rush, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the mark, this player's Living Echo clocks, a pending Low Blow and a Rush.
        // Both spells get their cooldown through setCooldownWithoutSync instead of startCooldown.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.m_20148_();
        ECHOES.remove(id);
        if (!LIVING_ECHO_LAST.isEmpty()) {
            // Keys are the UUID, a colon, then the spell id, so the prefix with its trailing colon
            // matches only this player's entries.
            LIVING_ECHO_LAST.keySet().removeIf(key -> key.startsWith(id + ":"));
        }
        LowBlow lowBlow = LOW_BLOWS.isEmpty() ? null : LOW_BLOWS.remove(id);
        if (lowBlow != null) {
            SpellCastManager.setCooldownWithoutSync(player, lowBlow.spell());
        }
        if (RUSHES.isEmpty()) {
            return;
        }
        Rush rush = RUSHES.remove(id);
        if (rush == null) {
            return;
        }
        sendShadowsHome(rush);
        // The leaving player still gets the cooldown, without a sync to the closing connection.
        SpellCastManager.setCooldownWithoutSync(player, rush.spell);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    /** Nearest enemy hostile to the caster within {@code range} of {@code center}. */
    private static LivingEntity nearestEnemy(ServerPlayer player, Vec3 center, double range) {
        // bestDist starts at range squared, so only entities strictly closer than range are
        // accepted, even though the box corners reach farther.
        LivingEntity best = null;
        double bestDist = range * range;
        // A cube with half-size range around center; the squared distance check below narrows it
        // to a sphere.
        AABB zone = new AABB(center, center).m_82400_(range);
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, zone)) {
            // Skips the caster, entities failing m_6084_ or m_6087_, armor stands, and anything
            // that ShadowDanceManager.isHostileTo or SpellCastManager.canAffect rejects.
            if (e == player || !e.m_6084_() || e instanceof ArmorStand || !e.m_6087_() || !ShadowDanceManager.isHostileTo(player, e) || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            double d = e.m_20182_().m_82557_(center);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** A flank position around the target (half target width + 0.8 + extra). */
    private static Vec3 aroundTarget(LivingEntity target, double angleRad, double extra) {
        // Flank around the target's own current position.
        return aroundTarget(target.m_20182_(), target, angleRad, extra);
    }

    /** Same flank distance around an arbitrary center. */
    private static Vec3 aroundTarget(Vec3 center, LivingEntity target, double angleRad, double extra) {
        // Example: a target 0.6 wide with extra 0 gives 0.3 + 0.8 = 1.1 blocks, and Living Echo's
        // extra 1.4 gives 2.5. Only x and z change, so the spot keeps center's height.
        double distance = target.m_20205_() * 0.5 + 0.8 + extra;
        return center.m_82520_(Math.cos(angleRad) * distance, 0.0, Math.sin(angleRad) * distance);
    }

    /** The horizontal yaw turning from {@code pos} to the target. */
    private static float yawTowards(Vec3 pos, LivingEntity target) {
        // Uses the same atan2(dz, dx) form and -90 offset as the Low Blow blink facing, so shadows
        // and the player face the same way for a given direction.
        return (float) (Mth.m_14136_(target.m_20189_() - pos.f_82481_,
                target.m_20185_() - pos.f_82479_) * 57.2957763671875) - 90.0F;
    }

    /** Positional player sound one block above the given point. */
    private static void playAt(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Adds 1 to y and passes null as the first argument; callers that already raise the point
        // by 0.6 of the target's height get the sound a further block above that.
        level.m_6263_(null, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }
}
