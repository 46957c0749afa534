/*
 * Runs a timed, per-player Laceration sequence on the server. start builds a Rush, stores it in
 * RUSHES and spawns the first shadow. onServerTick then advances every stored run one step per
 * server tick, through dash, then slashes, then a return window. endSlashes is the only way out of
 * the dash and slash phases. finish is the single exit that removes the run and starts the
 * cooldown; returnToShadow, death, dimension change and window expiry all route through it, while
 * logout clears the run and sets the cooldown directly.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.entity.ShadowDanceShadowEntity;
import com.calnotia.aylelrpgspells.entity.ShadowDanceSlashEntity;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.LacerationSpellDefinition;

import java.util.ArrayList;
import java.util.Map;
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
 * Drives the player's run of Laceration.
 *
 * The player leaves a shadow where the cast started, dashes to the target over a
 * few ticks, then deals the spell's slashes one at a time at a fixed interval.
 * Once the slashes are done (or the run is interrupted), a return window opens in
 * which the player may swap back with the shadow; when it closes, or on a swap,
 * dimension change, death or logout, the run ends and the cooldown starts.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class LacerationManager {

    /**
     * Ticks before a hit that the swing gesture is broadcast. tickDash measures it against the
     * dash's end, and tickSlash against nextSlashTick.
     */
    private static final int GESTURE_LEAD_TICKS = 2;
    /**
     * Added to half the target's width to get the slash reach. A target 0.6 wide gives 0.3 + 2.2 =
     * 2.5 blocks; farther than that, the player is moved back in front of the target before the
     * slash.
     */
    private static final double SLASH_REACH_BLOCKS = 2.2;
    /** Beyond this distance from the player the target counts as lost. */
    private static final double LOST_RANGE_BLOCKS = 16.0;

    /**
     * A run only moves forward through these phases. An interruption during DASH skips SLASH and
     * goes straight to WINDOW.
     */
    private enum Phase { DASH, SLASH, WINDOW }

    /** Per-player run state. */
    private static final class Rush {
        final LacerationSpellDefinition spell;
        final int spellLevel;
        /**
         * The level the run began in. Being anywhere else ends the run, whether it is caught by
         * the tick loop or by returnToShadow.
         */
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final float originYaw;
        /**
         * The shadow spawned at the run's origin. returnToShadow always swaps with this one, never
         * with a shadow left later by shadowStep.
         */
        final ShadowDanceShadowEntity shadow;

        /**
         * Fixed for the whole run. shadowStep's fallback enemy is used for that one move and is
         * never stored here.
         */
        final LivingEntity target;
        Phase phase = Phase.DASH;

        /**
         * dashTick counts from 0 up to dashTicks. dashTicks is at least 1, so the interpolation
         * ratio never divides by zero.
         */
        Vec3 dashFrom;
        Vec3 dashTo;
        int dashTick;
        int dashTicks;

        /** Slashes still to deal. */
        int slashesLeft;
        /** Total slashes cast, which is what alternates their swing gesture. */
        int slashIndex;
        /**
         * Game time at which the next slash lands. After the last slash it instead marks when the
         * slash phase may end.
         */
        long nextSlashTick;
        /**
         * Whether the pending slash's swing has already been broadcast; it is cleared after every
         * slash so each swing is sent once.
         */
        boolean gestureSent;
        /**
         * Set by endSlashes from the game time at that moment plus the spell's return window.
         */
        long windowEndTick;

        Rush(LacerationSpellDefinition spell, int spellLevel, ResourceKey<Level> dimension,
                Vec3 origin, float originYaw, ShadowDanceShadowEntity shadow, LivingEntity target) {
            this.spell = spell;
            this.spellLevel = spellLevel;
            this.dimension = dimension;
            this.origin = origin;
            this.originYaw = originYaw;
            this.shadow = shadow;
            this.target = target;
        }
    }

    /**
     * One run per player UUID. Adding a new run for the same player replaces the old one.
     */
    private static final Map<UUID, Rush> RUSHES = new ConcurrentHashMap<>();

    private LacerationManager() {
    }

    /**
     * True for the whole run, including the return window, until finish or logout removes the
     * entry.
     */
    public static boolean isActive(UUID playerId) {
        return !RUSHES.isEmpty() && RUSHES.containsKey(playerId);
    }

    // ------------------------------------------------------------------
    // Start, dash to target, queue the first slash
    // ------------------------------------------------------------------

    public static void start(ServerPlayer player, LacerationSpellDefinition spell, int spellLevel, LivingEntity target) {
        // Any earlier run for this player is dropped without calling finish, so that run's
        // cooldown is not started here.
        RUSHES.remove(player.m_20148_());
        player.m_8127_();

        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();

        ShadowDanceShadowEntity shadow = ShadowDanceShadowEntity.spawn(level, player, origin,
                player.m_146908_(), spell.getShadowLifetimeTicks());

        Rush rush = new Rush(spell, spellLevel, level.m_46472_(), origin, player.m_146908_(), shadow, target);
        rush.slashesLeft = spell.getSlashes(spellLevel);
        rush.dashFrom = origin;
        // If no free spot is found in front of the target, spotInFront returns origin. The
        // distance is then 0 and the dash lasts one tick in place.
        rush.dashTo = spotInFront(player, target, origin);

        // Dash duration follows the spell's speed, clamped to 1..15 ticks.
        double distance = origin.m_82554_(rush.dashTo);
        // For example, 7.5 blocks at 2 blocks per tick gives ceil(3.75) = 4 ticks. 40 blocks would
        // give 20, which is clamped to 15, so long dashes cover more ground per tick.
        rush.dashTicks = Mth.m_14045_((int) Math.ceil(distance / spell.getDashBlocksPerTick()), 1, 15);

        RUSHES.put(player.m_20148_(), rush);

        ShadowDanceManager.shadowBurst(level, origin, 18);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_,
                ModSounds.THIEF_DAGGER_THROW.get(), SoundSource.PLAYERS, 0.9F, 0.7F);
        SpellCastManager.broadcastGesture(player, "laceration_dash");
    }

    // ------------------------------------------------------------------
    // Driver
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase gives each run exactly one step per server tick.
        if (event.phase != TickEvent.Phase.END || RUSHES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Walks a copy of the entries, because finish and the removals below change RUSHES while
        // the loop runs.
        for (Map.Entry<UUID, Rush> entry : new ArrayList<>(RUSHES.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Rush rush = entry.getValue();
            // The player is no longer in the server's player list. The entry is dropped without a
            // cooldown here; the logout handler is what sets one.
            if (player == null) {
                RUSHES.remove(entry.getKey());
                continue;
            }
            // Death or a dimension change ends the run through finish, which starts the cooldown.
            if (!player.m_6084_() || player.m_9236_().m_46472_() != rush.dimension) {
                finish(player, rush);
                continue;
            }
            switch (rush.phase) {
                case DASH -> tickDash(player, rush);
                case SLASH -> tickSlash(player, rush);
                case WINDOW -> {
                    // The window only waits here; the swap itself comes through returnToShadow.
                    if (player.m_9236_().m_46467_() >= rush.windowEndTick) {
                        finish(player, rush);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Dash
    // ------------------------------------------------------------------

    private static void tickDash(ServerPlayer player, Rush rush) {
        // Checked on every dash tick, so the dash can be interrupted at any point along it.
        if (SpellCastManager.cannotCast(player)) {
            // Interrupted: go straight to the return window, without the shadow step.
            endSlashes(player, rush, false);
            return;
        }
        rush.dashTick++;
        // With dashTicks 4, k steps through 0.25, 0.5, 0.75 and 1.0. The min guards the ratio from
        // going past the end point.
        double k = Math.min(1.0, (double) rush.dashTick / rush.dashTicks);
        Vec3 pos = rush.dashFrom.m_165921_(rush.dashTo, k);
        // A blocked interpolated spot keeps the player where he is this tick. dashTick still
        // advanced, so the dash still ends on schedule, possibly short of the target.
        if (!ShadowDanceManager.isFree(player, pos)) {
            pos = player.m_20182_();
        }
        float[] look = lookAt(pos, player, rush.target);
        ShadowDanceManager.moveTo(player, pos, look[0], look[1]);
        player.m_284548_().m_8767_(ParticleTypes.f_123755_,
                pos.f_82479_, pos.f_82480_ + 0.8, pos.f_82481_, 3, 0.2, 0.3, 0.2, 0.01);

        long now = player.m_9236_().m_46467_();
        // k reaches 1.0 exactly when dashTick equals dashTicks, and on that tick the phase
        // changes.
        if (k >= 1.0) {
            rush.phase = Phase.SLASH;
            rush.nextSlashTick = now;
            // The first slash fires the same tick the dash lands.
            tickSlash(player, rush);
        } else if (rush.dashTicks - rush.dashTick <= GESTURE_LEAD_TICKS && !rush.gestureSent) {
            sendSlashGesture(player, rush);
        }
    }

    // ------------------------------------------------------------------
    // Slashes
    // ------------------------------------------------------------------

    private static void tickSlash(ServerPlayer player, Rush rush) {
        long now = player.m_9236_().m_46467_();
        if (SpellCastManager.cannotCast(player)) {
            endSlashes(player, rush, false);
            return;
        }
        // After the last slash the run waits one full slash interval, then ends the slash phase
        // with the shadow step allowed.
        if (rush.slashesLeft <= 0) {
            if (now >= rush.nextSlashTick) {
                endSlashes(player, rush, true);
            }
            return;
        }
        // Start the cast animation a couple of ticks before the blow lands, so its
        // weight matches when the damage actually connects.
        if (!rush.gestureSent && now >= rush.nextSlashTick - GESTURE_LEAD_TICKS) {
            sendSlashGesture(player, rush);
        }
        if (now < rush.nextSlashTick) {
            return;
        }
        LivingEntity target = rush.target;
        // Losing the target still allows the shadow step, which may then pick the nearest enemy in
        // its place.
        if (!isValid(player, target)) {
            endSlashes(player, rush, true);
            return;
        }
        // The target may have moved since the dash landed - step to a current spot.
        double reach = target.m_20205_() * 0.5 + SLASH_REACH_BLOCKS;
        // Squared distances are compared, so reach is squared as well: 2.5 blocks becomes 6.25.
        if (player.m_20280_(target) > reach * reach) {
            Vec3 step = spotInFront(player, target, player.m_20182_());
            float[] look = lookAt(step, player, target);
            ShadowDanceManager.moveTo(player, step, look[0], look[1]);
        }
        // slash reads slashIndex before it is incremented below, so the slash entity and the
        // gesture use the same index.
        slash(player, rush, target);
        rush.slashesLeft--;
        rush.slashIndex++;
        rush.gestureSent = false;
        // The interval is counted from the tick the slash actually landed.
        rush.nextSlashTick = now + rush.spell.getSlashIntervalTicks();
    }

    /**
     * Sends the swing the next slash will play. The pair alternates with the slash's
     * place in the run.
     */
    private static void sendSlashGesture(ServerPlayer player, Rush rush) {
        // Even indexes play the "a" swing and odd indexes play "b": 0 gives a, 1 gives b, 2 gives
        // a.
        SpellCastManager.broadcastGesture(player,
                rush.slashIndex % 2 == 0 ? "laceration_slash_a" : "laceration_slash_b");
        rush.gestureSent = true;
    }

    private static void slash(ServerPlayer player, Rush rush, LivingEntity target) {
        LacerationSpellDefinition spell = rush.spell;
        boolean hit;
        // With LevelingBridge loaded, damage is computed there from base damage, ratio, type and
        // element. Otherwise it is a vanilla player attack for the standalone amount. Only a
        // reported hit feeds spell progression.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(player, target, player,
                    spell.getBaseDamage(rush.spellLevel), spell.getRatioPercent(rush.spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            target.f_19802_ = 0;
            hit = target.m_6469_(player.m_269291_().m_269075_(player),
                    (float) spell.getStandaloneDamage(rush.spellLevel));
        }
        ServerLevel level = player.m_284548_();
        // The slash effects and sound play whether or not the damage landed.
        ShadowDanceSlashEntity.spawn(level, target, rush.slashIndex);
        level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                target.m_20189_(), 3, 0.2, 0.25, 0.2, 0.04);
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(),
                ModSounds.THIEF_DAGGER_HIT.get(), SoundSource.PLAYERS,
                0.75F, 0.85F + level.f_46441_.m_188501_() * 0.3F);
        if (hit) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    // ------------------------------------------------------------------
    // End, shadow-step milestone, return window, finish
    // ------------------------------------------------------------------

    private static void endSlashes(ServerPlayer player, Rush rush, boolean allowShadowStep) {
        // Interrupted runs pass false and never shadow-step. Normal endings step only if the
        // milestone is reached at this spell level.
        if (allowShadowStep && rush.spell.hasMilestone("shadow_step", rush.spellLevel)) {
            shadowStep(player, rush);
        }
        rush.phase = Phase.WINDOW;
        rush.windowEndTick = player.m_9236_().m_46467_() + rush.spell.getReturnWindowTicks();
        // A zero or negative window ends the run at once, right after the phase and end tick are
        // set.
        if (rush.spell.getReturnWindowTicks() <= 0) {
            finish(player, rush);
        }
    }

    /**
     * Shadow Step milestone: the player leaves a shadow where he stands and reappears
     * behind the target, or behind the nearest enemy in range if the target is lost.
     */
    private static void shadowStep(ServerPlayer player, Rush rush) {
        // The current target is kept while isValid holds. Otherwise the nearest visible hostile
        // within the spell's shadow-step range is used.
        LivingEntity next = isValid(player, rush.target)
                ? rush.target
                : nearestEnemy(player, rush.spell.getShadowStepRange());
        if (next == null) {
            return;
        }
        // If no spot behind the chosen entity is found, the step is skipped entirely and no shadow
        // is left.
        Vec3 spot = ShadowDanceManager.spotBehind(player, next, null);
        if (spot == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 from = player.m_20182_();
        // This second shadow is not stored in the Rush, so a later return still swaps with the
        // original shadow.
        ShadowDanceShadowEntity.spawn(level, player, from, player.m_146908_(),
                rush.spell.getShadowLifetimeTicks());
        ShadowDanceManager.shadowBurst(level, from, 16);
        level.m_6263_(null, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.45F, 0.5F);

        float[] look = lookAt(spot, player, next);
        ShadowDanceManager.moveTo(player, spot, look[0], look[1]);
        ShadowDanceManager.shadowBurst(level, spot, 14);
        SpellCastManager.broadcastGesture(player, "shadow_dance_return");
    }

    /**
     * Shadow-return input during a run: the player swaps places with the shadow left
     * at the start. A successful swap ends the run; so does being in another dimension.
     */
    public static void returnToShadow(ServerPlayer player) {
        // Usable in any phase, including the dash and the slashes, not only during the window.
        Rush rush = RUSHES.get(player.m_20148_());
        if (rush == null) {
            return;
        }
        if (player.m_9236_().m_46472_() != rush.dimension) {
            finish(player, rush);
            return;
        }
        // A failed swap leaves the run as it was, so the input can be tried again.
        if (AssassinShadowManager.swapWithShadow(player, rush.shadow)) {
            finish(player, rush);
        }
    }

    private static void finish(ServerPlayer player, Rush rush) {
        RUSHES.remove(player.m_20148_());
        // Clears the player's accumulated fall distance, so the dash and teleports are not counted
        // as a fall.
        player.m_183634_();
        SpellCastManager.startCooldown(player, rush.spell);
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (RUSHES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // finish here starts the normal cooldown for a player who dies mid-run.
        Rush rush = RUSHES.get(player.m_20148_());
        if (rush != null) {
            finish(player, rush);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (RUSHES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Removes the run directly rather than calling finish, and sets the cooldown without
        // syncing, since the player is leaving.
        Rush rush = RUSHES.remove(player.m_20148_());
        if (rush != null) {
            SpellCastManager.setCooldownWithoutSync(player, rush.spell);
        }
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    private static boolean isValid(ServerPlayer player, LivingEntity target) {
        // A target stays valid only while it is alive, not removed, in the player's level,
        // affectable by the spell, and within LOST_RANGE_BLOCKS.
        if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != player.m_9236_()) {
            return false;
        }
        if (!SpellCastManager.canAffect(player, target)) {
            return false;
        }
        // 16 blocks is compared in squared form, as 256.
        return target.m_20280_(player) <= LOST_RANGE_BLOCKS * LOST_RANGE_BLOCKS;
    }

    /** A free spot just in front of the target, or one block above it, else the fallback. */
    private static Vec3 spotInFront(ServerPlayer player, LivingEntity target, Vec3 fallback) {
        Vec3 center = target.m_20182_();
        // Horizontal direction from the player toward the target, used to pick the target's near
        // side.
        Vec3 dir = ShadowDanceManager.horizontal(center.m_82546_(player.m_20182_()));
        // Backs off from the target's center toward the player by half its width plus 0.7. A
        // target 0.6 wide gives a spot 1.0 block from its center.
        Vec3 spot = center.m_82546_(dir.m_82490_(target.m_20205_() * 0.5 + 0.7));
        if (ShadowDanceManager.isFree(player, spot)) {
            return spot;
        }
        // One block higher is tried as well, for a target standing next to a step.
        if (ShadowDanceManager.isFree(player, spot.m_82520_(0.0, 1.0, 0.0))) {
            return spot.m_82520_(0.0, 1.0, 0.0);
        }
        // start passes the origin and tickSlash passes the player's current position, so a failed
        // search leaves the player where he is.
        return fallback;
    }

    private static LivingEntity nearestEnemy(ServerPlayer player, double range) {
        LivingEntity best = null;
        // Starting at range squared means only entities strictly inside the range can win. The box
        // query below is then narrowed to a sphere.
        double bestDist = range * range;
        AABB zone = player.m_20191_().m_82400_(range);
        for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, zone)) {
            if (e == player || !e.m_6084_() || e instanceof ArmorStand || !e.m_6087_()
                    || !ShadowDanceManager.isHostileTo(player, e)
                    || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            double d = e.m_20280_(player);
            // The line-of-sight check runs only for a closer candidate, so distant entities cost
            // no sight test. On a tie, the earlier entity wins.
            if (d >= bestDist || !ShadowDanceManager.inSight(player, player.m_146892_(), e)) {
                continue;
            }
            bestDist = d;
            best = e;
        }
        return best;
    }

    /** Vanilla look angles from {@code pos} toward the target's center, as [yaw, pitch]. */
    private static float[] lookAt(Vec3 pos, ServerPlayer player, LivingEntity target) {
        if (target == null) {
            // With no target, the player's current rotation is kept.
            return new float[] { player.m_146908_(), player.m_146909_() };
        }
        // Vector from eye height above pos to the center of the target's bounding box.
        Vec3 look = target.m_20191_().m_82399_()
                .m_82546_(pos.m_82520_(0.0, player.m_20192_(), 0.0));
        // Radians to degrees, at float precision.
        float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
        // Negated so that a target above the eye gives a negative (upward) pitch.
        float pitch = (float) -(Mth.m_14136_(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))
                * 57.2957763671875);
        return new float[] { yaw, pitch };
    }
}
