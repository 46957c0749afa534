/*
 * Runs Shadow Dance as a per-player state machine held in a concurrent map keyed by player UUID.
 * start() spawns the shadow, applies the form effect, hides the player and begins the first hop.
 * The end-of-tick handler then moves each dashing player along an arced hop; on arrival the player
 * strikes, picks the next target and hops again, until the final hop or a lack of targets calls
 * reveal(). reveal() lands the player, switches to the return window and records when it ends.
 * finish() removes the entry, cleans up and starts the cooldown, and is reached on window expiry,
 * a successful return, death or a change of dimension.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.ShadowDanceShadowEntity;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashEntity;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.ShadowDanceSpellDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The assassin's Shadow Dance: the player leaves a shadow behind and hops
 * from enemy to enemy, striking each one, until the hits are spent or no
 * target is left. Afterwards a return window lets the player swap back with
 * the shadow.
 *
 * All movement goes through {@link #moveTo}, which teleports the player via
 * the connection, zeroes velocity and resets fall distance. While dashing,
 * attacks on the player are cancelled in {@code LivingAttackEvent} at HIGH
 * priority (see {@link #isDashing}).
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ShadowDanceManager {

    /**
     * Key under which the veiled-exit invisibility is registered with InvisibilityStateManager.
     */
    public static final String VEIL_ID = "shadow_dance_veil";
    /** Duration of the form effect, a safety net if a dance is never finished. */
    private static final int FORM_SAFETY_TICKS = 200;
    /** Peak height of the hop arc over the straight dash line. */
    private static final double HOP_ARC_BLOCKS = 0.5D;

    /**
     * DASH covers hopping and striking; WINDOW is the time after reveal while the dance is kept
     * alive for a return to the shadow.
     */
    private enum Phase { DASH, WINDOW }

    /** All live state for one active Shadow Dance. */
    private static final class Dance {
        final ShadowDanceSpellDefinition spell;
        final int spellLevel;
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final ShadowDanceShadowEntity shadow;
        /**
         * Entity ids of every target struck in this dance; pickNext prefers targets not in it, and
         * its size numbers each slash effect.
         */
        final Set<Integer> struck = new HashSet<>();

        Phase phase = Phase.DASH;
        /**
         * Target of the current hop; it can die or move before arrival, so arrive() checks it
         * again.
         */
        LivingEntity target;
        /**
         * Strikes still to deliver; a hop begun with 1 or fewer left is the final hop.
         */
        int hitsLeft;
        boolean finalHop;

        Vec3 hopFrom;
        Vec3 hopTo;
        Vec3 lastFree;
        /**
         * hopTick counts up from 0 each hop and is divided by hopTicks to get progress.
         */
        int hopTick;
        int hopTicks;

        /**
         * Game time at which the return window closes; only read in WINDOW.
         */
        long windowEndTick;

        Dance(ShadowDanceSpellDefinition spell, int spellLevel, ResourceKey<Level> dimension,
                Vec3 origin, ShadowDanceShadowEntity shadow) {
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.dimension = dimension;
            this.origin = origin;
            this.shadow = shadow;
            this.lastFree = origin;
        }
    }

    /**
     * At most one dance per player; starting a new one replaces the old entry.
     */
    private static final Map<UUID, Dance> DANCES = new ConcurrentHashMap<>();

    private ShadowDanceManager() {}

    public static boolean isActive(UUID playerId) {
        return !DANCES.isEmpty() && DANCES.containsKey(playerId);
    }

    /**
     * Only DASH counts, so attacks are cancelled during hops but not during the return window.
     */
    public static boolean isDashing(UUID playerId) {
        if (DANCES.isEmpty()) return false;
        Dance dance = DANCES.get(playerId);
        return dance != null && dance.phase == Phase.DASH;
    }

    /**
     * Starts a dance: replaces any running one, spawns the shadow at the
     * player's position, hides the player and begins the first hop toward
     * {@code target}.
     */
    public static void start(ServerPlayer player, ShadowDanceSpellDefinition spell, int spellLevel, LivingEntity target) {
        // A dance already running is cleaned up without a cooldown before the new one replaces it.
        Dance previous = DANCES.remove(player.m_20148_());
        if (previous != null) {
            cleanUp(player, previous);
        }
        player.m_8127_();

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        ShadowDanceShadowEntity shadow = ShadowDanceShadowEntity.spawn(
                level, player, origin, player.m_146908_(), spell.getShadowLifetimeTicks());

        // The dimension is recorded so the tick handler can end the dance when the player changes
        // dimension.
        Dance dance = new Dance(spell, spellLevel, level.m_46472_(), origin, shadow);
        // Example with 3 hits: the first two hops strike on arrival and decrement to 1, so the
        // third hop is final and strikes inside reveal(), giving 3 strikes; with 1 hit the first
        // hop is already final.
        dance.hitsLeft = spell.getHits(spellLevel);
        dance.target = target;
        DANCES.put(player.m_20148_(), dance);

        // The effect is not ambient, shows no particles and no icon.
        player.m_7292_(new MobEffectInstance(ModMobEffects.SHADOW_DANCE_FORM.get(),
                FORM_SAFETY_TICKS, 0, false, false, false));
        InvisibilityBroadcaster.broadcast(player, true);
        shadowBurst(level, origin, 26);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_,
                ModSounds.THIEF_DAGGER_THROW.get(), SoundSource.PLAYERS, 0.9F, 0.6F);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_,
                SoundEvents.f_11852_, SoundSource.PLAYERS, 0.45F, 0.5F);

        // previous is null, so a non-final first hop stops on the near side of the target.
        beginHop(player, dance, target, null);
    }

    private static void beginHop(ServerPlayer player, Dance dance, LivingEntity target, LivingEntity previous) {
        // Decided when the hop begins, not on arrival, because the final hop aims at a different
        // spot.
        dance.finalHop = dance.hitsLeft <= 1;
        dance.hopFrom = player.m_20182_();
        dance.hopTick = 0;
        dance.hopTicks = dance.spell.getHopTicks();
        Vec3 center = target.m_20182_();
        // Only the horizontal direction is used, so the approach offset never raises or lowers the
        // endpoint relative to the target's feet.
        Vec3 dir = horizontal(center.m_82546_(dance.hopFrom));
        // Half the target's width plus 0.6 blocks; a target 0.6 wide gives 0.9.
        double reach = target.m_20205_() * 0.5D + 0.6D;
        if (dance.finalHop) {
            // The final hop lands behind the target, falling back to the last collision-free point
            // of the dash.
            dance.hopTo = spotBehind(player, target, dance.lastFree);
        } else if (target == previous) {
            dance.hopTo = center.m_82549_(dir.m_82490_(reach)); // same target again: pass to its far side
        } else {
            dance.hopTo = center.m_82546_(dir.m_82490_(reach)); // new target: stop on the near side
        }
    }

    // --- server tick -----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at END, and returns at once when no dance exists.
        if (event.phase != TickEvent.Phase.END || DANCES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // A snapshot is iterated so that finish() removing entries does not change which dances
        // this tick visits.
        for (Map.Entry<UUID, Dance> entry : new ArrayList<>(DANCES.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Dance dance = entry.getValue();
            // A player no longer on the server list has the entry dropped with no cleanup or
            // cooldown.
            if (player == null) {
                DANCES.remove(entry.getKey());
                continue;
            }
            // Death or a dimension change ends the dance and starts the cooldown.
            if (!player.m_6084_() || player.m_9236_().m_46472_() != dance.dimension) {
                finish(player, dance, true);
                continue;
            }
            if (dance.phase == Phase.DASH) {
                tickDash(player, dance);
            } else if (player.m_9236_().m_46467_() >= dance.windowEndTick) {
                finish(player, dance, true);
            }
        }
    }

    private static void tickDash(ServerPlayer player, Dance dance) {
        // With hopTicks 4, k runs 0.25, 0.5, 0.75, 1 over four ticks and the sine lift peaks at
        // 0.5 blocks when k is 0.5; with hopTicks 0 the division gives infinity, min clamps it to
        // 1 and the hop arrives on its first tick.
        dance.hopTick++;
        // Linear progress along the hop, lifted by a sine arc.
        double k = Math.min(1.0D, (double) dance.hopTick / dance.hopTicks);
        Vec3 pos = dance.hopFrom.m_165921_(dance.hopTo, k).m_82520_(0.0D, Math.sin(k * Math.PI) * HOP_ARC_BLOCKS, 0.0D);
        // Yaw and pitch are kept unchanged during the hop.
        moveTo(player, pos, player.m_146908_(), player.m_146909_());
        // Remember the last collision-free position as a fallback landing spot.
        if (isFree(player, pos)) {
            dance.lastFree = pos;
        }

        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ + 0.9, pos.f_82481_, 4, 0.25D, 0.35D, 0.25D, 0.01D);
        level.m_8767_(ParticleTypes.f_123765_, pos.f_82479_, pos.f_82480_ + 0.9, pos.f_82481_, 2, 0.2D, 0.3D, 0.2D, 0.02D);

        // Arrival happens on the same tick the player is placed exactly at hopTo.
        if (k >= 1.0D) {
            arrive(player, dance);
        }
    }

    private static void arrive(ServerPlayer player, Dance dance) {
        LivingEntity target = dance.target;
        // On the final hop the strike happens inside reveal(), and only if the target is still
        // valid.
        if (dance.finalHop) {
            reveal(player, dance, isValid(player, dance, target) ? target : null);
            return;
        }
        if (isValid(player, dance, target)) {
            strike(player, dance, target);
        }
        // A hit is consumed even when the target was invalid and no strike landed.
        dance.hitsLeft--;

        // The search is centred on the target just visited, not on the player.
        LivingEntity next = pickNext(player, dance, target);
        if (next == null) {
            // No target left: end the dance here if the spot is free,
            // otherwise at the last free spot.
            dance.hopTo = isFree(player, player.m_20182_()) ? player.m_20182_() : dance.lastFree;
            reveal(player, dance, null);
            return;
        }
        // Passing the old target lets beginHop see a repeat and send the player through to the far
        // side.
        LivingEntity previous = target;
        dance.target = next;
        beginHop(player, dance, next, previous);
    }

    /**
     * Valid means alive, not removed, in the player's level, allowed by canAffect and within
     * bounce range plus 6 blocks of the player; a bounce range of 8 allows 14 blocks, compared as
     * squared distance 196.
     */
    private static boolean isValid(ServerPlayer player, Dance dance, LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != player.m_9236_()) {
            return false;
        }
        if (!SpellCastManager.canAffect(player, target)) {
            return false;
        }
        double reach = dance.spell.getBounceRange() + 6.0D;
        return target.m_20280_(player) <= reach * reach;
    }

    /**
     * Picks the next target within bounce range of the previous one and in
     * its line of sight: the nearest not yet struck this dance, else the
     * nearest already struck, else the previous target if still valid.
     */
    private static LivingEntity pickNext(ServerPlayer player, Dance dance, LivingEntity from) {
        // When the previous target is gone, the player's own position and eyes are used as the
        // search centre and sight origin.
        boolean fromAlive = from != null && from.m_6084_() && !from.m_213877_();
        Vec3 center = fromAlive ? from.m_20182_() : player.m_20182_();
        Vec3 eye = fromAlive ? from.m_146892_() : player.m_146892_();
        double range = dance.spell.getBounceRange();
        // The box is a cube of side twice the range; the squared-distance test below trims it to a
        // sphere.
        AABB zone = new AABB(center, center).m_82400_(range);

        LivingEntity fresh = null;
        LivingEntity again = null;
        double freshDist = Double.MAX_VALUE;
        double againDist = Double.MAX_VALUE;
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, zone)) {
            // The player, the previous target, dead entities and armour stands are never
            // candidates.
            if (e == player || e == from || !e.m_6084_() || e instanceof ArmorStand) {
                continue;
            }
            if (!e.m_6087_() || !isHostileTo(player, e) || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            // Squared distance from the search centre; it both limits range and ranks candidates.
            double d = e.m_20182_().m_82557_(center);
            if (d > range * range || !inSight(player, eye, e)) {
                continue;
            }
            // Candidates are split into never struck and already struck, keeping the nearest of
            // each.
            if (!dance.struck.contains(e.m_19879_())) {
                if (d < freshDist) { freshDist = d; fresh = e; }
            } else if (d < againDist) {
                againDist = d; again = e;
            }
        }
        if (fresh != null) {
            return fresh;
        }
        if (again != null) {
            return again;
        }
        // Last resort is the same target again, which makes beginHop pass to its far side.
        return fromAlive && isValid(player, dance, from) ? from : null;
    }

    /** Monsters, players and mobs targeting the caster count as hostile. */
    public static boolean isHostileTo(ServerPlayer player, LivingEntity e) {
        // Any player counts, so other players become candidates whenever canAffect allows them.
        return e instanceof Enemy || e instanceof Player
                || (e instanceof Mob mob && mob.m_5448_() == player);
    }

    public static boolean inSight(ServerPlayer player, Vec3 from, LivingEntity e) {
        // Casts a ray from the given point to the target's eyes through block colliders only,
        // ignoring fluids; a MISS means nothing blocked the line.
        return player.m_9236_().m_45547_(new ClipContext(from, e.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    private static void strike(ServerPlayer player, Dance dance, LivingEntity target) {
        ShadowDanceSpellDefinition spell = dance.spell;
        boolean hit;
        // With the leveling bridge loaded, damage goes through it using base damage, ratio,
        // physical flag and element; otherwise it is plain player-attack damage of the standalone
        // amount.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(player, target, player,
                    spell.getBaseDamage(dance.spellLevel), spell.getRatioPercent(dance.spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(player.m_269291_().m_269075_(player),
                    (float) spell.getStandaloneDamage(dance.spellLevel));
        }

        // The target is recorded as struck even when no damage was dealt; striking the same target
        // again does not grow the set.
        dance.struck.add(target.m_19879_());
        ServerLevel level = player.m_284548_();
        // The slash is numbered by how many distinct targets have been struck, 1 for the first.
        ShadowDanceSlashEntity.spawn(level, target, dance.struck.size());
        shadowBurst(level, target.m_20182_(), 14);
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                ModSounds.THIEF_DAGGER_HIT.get(), SoundSource.PLAYERS, 0.9F,
                0.75F + level.f_46441_.m_188501_() * 0.2F);
        if (hit) {
            // Only a stab that dealt damage counts toward progression.
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    private static void reveal(ServerPlayer player, Dance dance, LivingEntity target) {
        // The planned spot is used only if the player's box fits there; otherwise the last free
        // point of the dash.
        Vec3 spot = dance.hopTo != null && isFree(player, dance.hopTo) ? dance.hopTo : dance.lastFree;
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        if (target != null) {
            // Aims the player's eyes at the centre of the target's box; 57.2957763671875 converts
            // radians to degrees.
            Vec3 look = target.m_20191_().m_82399_().m_82546_(spot.m_82520_(0.0D, player.m_20192_(), 0.0D));
            // Minecraft yaw is atan2(z, x) in degrees minus 90; a target straight along +Z gives
            // 90 - 90 = 0.
            yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875D) - 90.0F;
            pitch = (float) -(Mth.m_14136_(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)) * 57.2957763671875D);
        }
        moveTo(player, spot, yaw, pitch);
        // The form effect ends on reveal, so cleanUp leaves it alone once the phase is WINDOW.
        player.m_21195_(ModMobEffects.SHADOW_DANCE_FORM.get());

        ServerLevel level = player.m_284548_();
        shadowBurst(level, spot, 18);
        SpellCastManager.broadcastGesture(player, "shadow_dance_strike");
        if (target != null) {
            strike(player, dance, target);
        }

        // With the veiled_exit milestone the player stays invisible through
        // InvisibilityStateManager and nearby aggro is dropped; otherwise visibility is broadcast
        // at once.
        if (dance.spell.hasMilestone("veiled_exit", dance.spellLevel)) {
            InvisibilityStateManager.setInvisible(player, VEIL_ID,
                    dance.spell.getVeiledExitTicks(), 0.0D, 0, 0, 0);
            dropAggro(player, dance.spell.getVeiledExitAggroResetRadius());
        } else {
            InvisibilityBroadcaster.broadcast(player, false);
        }

        // The phase changes before finish() may run below, so cleanUp treats the dance as already
        // revealed.
        dance.phase = Phase.WINDOW;
        dance.windowEndTick = level.m_46467_() + dance.spell.getReturnWindowTicks();
        // A return window of zero or less ends the dance immediately, with cooldown.
        if (dance.spell.getReturnWindowTicks() <= 0) {
            finish(player, dance, true);
        }
    }

    /**
     * Manual return: swaps the player with the shadow via
     * {@link AssassinShadowManager#swapWithShadow}. Ends the dance on success,
     * or right away if the player is in another dimension.
     */
    public static void returnToShadow(ServerPlayer player) {
        // The phase is not checked, so a return request is handled in DASH as well as WINDOW.
        Dance dance = DANCES.get(player.m_20148_());
        if (dance == null) {
            return;
        }
        if (player.m_9236_().m_46472_() != dance.dimension) {
            finish(player, dance, true);
            return;
        }
        // When the swap fails the dance is left running.
        if (AssassinShadowManager.swapWithShadow(player, dance.shadow)) {
            finish(player, dance, true);
        }
    }

    /** Ends the dance and, if {@code cooldown} is set, starts the spell's cooldown. */
    private static void finish(ServerPlayer player, Dance dance, boolean cooldown) {
        // The entry is removed before cleanup, so isActive and isDashing turn false before any
        // further calls.
        DANCES.remove(player.m_20148_());
        cleanUp(player, dance);
        if (cooldown) {
            SpellCastManager.startCooldown(player, dance.spell);
        }
    }

    private static void cleanUp(ServerPlayer player, Dance dance) {
        // Only a dance still in DASH needs the form effect removed and visibility restored;
        // visibility is not broadcast while another invisibility is active.
        if (dance.phase == Phase.DASH) {
            player.m_21195_(ModMobEffects.SHADOW_DANCE_FORM.get());
            if (!InvisibilityStateManager.isInvisible(player.m_20148_())) {
                InvisibilityBroadcaster.broadcast(player, false);
            }
        }
        // Fall distance is reset in every case.
        player.m_183634_();
    }

    // --- events ------------------------------------------------------------------

    /** Cancels every attack on a player while dashing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // HIGH priority lets the cancellation happen before normal-priority handlers see the
        // attack.
        if (DANCES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isDashing(player.m_20148_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (DANCES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Dance dance = DANCES.get(player.m_20148_());
        if (dance != null) {
            // Death ends the dance with cooldown at once, without waiting for the next tick check.
            finish(player, dance, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (DANCES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Logout removes the entry without cleanUp, removing only the form effect.
        Dance dance = DANCES.remove(player.m_20148_());
        if (dance == null) {
            return;
        }
        player.m_21195_(ModMobEffects.SHADOW_DANCE_FORM.get());
        // The player is leaving, so the cooldown is set without syncing.
        SpellCastManager.setCooldownWithoutSync(player, dance.spell);
    }

    // --- geometry ------------------------------------------------------------------

    /** Behind the target's facing, trying wider angles around it before falling back. */
    public static Vec3 spotBehind(ServerPlayer player, LivingEntity target, Vec3 fallback) {
        // Directly behind the body is tried first, then pairs of angles alternating left and
        // right, ending at 180 degrees, the front.
        float bodyYaw = target.f_20883_;
        // Half the target's width plus 0.9 blocks from its centre.
        double distance = target.m_20205_() * 0.5D + 0.9D;
        int[] offsets = {0, 35, -35, 70, -70, 110, -110, 150, -150, 180};
        for (int offset : offsets) {
            double rad = Math.toRadians(bodyYaw + offset);
            // A yaw of 0 gives (0, 0, -1), behind an entity facing +Z.
            Vec3 back = new Vec3(Math.sin(rad), 0.0D, -Math.cos(rad)).m_82490_(distance);
            Vec3 spot = target.m_20182_().m_82549_(back);
            if (isFree(player, spot)) {
                return spot;
            }
            // Each angle is also tried one block higher, for low obstacles such as steps.
            if (isFree(player, spot.m_82520_(0.0D, 1.0D, 0.0D))) {
                return spot.m_82520_(0.0D, 1.0D, 0.0D);
            }
        }
        return fallback;
    }

    /** Whether the player's bounding box would be free of world collision at {@code pos}. */
    public static boolean isFree(ServerPlayer player, Vec3 pos) {
        // Shifts the player's current box by the difference between pos and the current position.
        AABB box = player.m_20191_().m_82383_(pos.m_82546_(player.m_20182_()));
        return player.m_9236_().m_45756_(player, box);
    }

    /** XZ-normalized direction; the +Z fallback only matters when origin and target overlap. */
    public static Vec3 horizontal(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0.0D, v.f_82481_);
        // Vectors with squared horizontal length under 1.0E-6 fall back to +Z instead of being
        // normalized.
        return h.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : h.m_82541_();
    }

    /**
     * The single movement primitive of this manager: teleports the player
     * through the connection, zeroes velocity and resets fall distance.
     */
    public static void moveTo(ServerPlayer player, Vec3 pos, float yaw, float pitch) {
        // Teleports through the player's connection with the given position and rotation.
        player.f_8906_.m_9774_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
    }

    /** Clears the target of every mob within {@code radius} that is targeting the player. */
    public static void dropAggro(ServerPlayer player, double radius) {
        // A radius of zero or less disables the reset.
        if (radius <= 0.0D) {
            return;
        }
        // The search area is the player's box grown by radius on every side, a box rather than a
        // sphere.
        for (Mob mob : player.m_9236_().m_45976_(Mob.class, player.m_20191_().m_82400_(radius))) {
            if (mob.m_5448_() == player) {
                mob.m_6710_(null);
            }
        }
    }

    public static void shadowBurst(ServerLevel level, Vec3 at, int count) {
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, count, 0.45D, 0.25D, 0.45D, 0.03D);
        // The second layer uses half the count, at least 1; a count of 26 gives 13.
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, Math.max(1, count / 2), 0.4D, 0.5D, 0.4D, 0.05D);
        level.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, count, 0.6D, 0.05D, 0.6D, 0.01D);
    }
}
