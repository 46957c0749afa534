/*
 * Runs one timed Deluge channel per player on the server. start() pays the first pulse and stores
 * a RainState in RAINS under the player's UUID. On each tick the end-phase handler pays upkeep,
 * refreshes the LevelingBridge zone and strikes nearby entities whenever a pulse is due. stop()
 * ends a channel on expiry, on failed upkeep, or on death, logout or dimension change; it clears
 * the zone, notifies clients and starts the cooldown. strikeTarget is shared between strike() and
 * onKnockBack and is set only during one damage call.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.CapabilityEventHandler;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.network.DelugeRainStatePacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.builtin.DelugeSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Tracks players who are currently channelling Deluge.
 *
 * <p>Deluge is a channel with an optional maximum duration. Every pulse it damages the
 * affected entities around the caster.</p>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class DelugeRainManager {

    /**
     * A key here means the player is channelling. stop() removes keys with full cleanup, while
     * onServerTick drops offline casters silently.
     */
    private static final Map<UUID, RainState> RAINS = new HashMap<>();

    /**
     * Set only while a strike is being dealt, so {@link #onKnockBack} can cancel the knockback it causes.
     */
    private static LivingEntity strikeTarget = null;

    private DelugeRainManager() {
    }

    /** Returns whether the given player is currently channelling Deluge. */
    public static boolean isRaining(UUID playerId) {
        return !RAINS.isEmpty() && RAINS.containsKey(playerId);
    }

    /**
     * Starts the channel. If the first pulse can't be paid, the cooldown expiry is reset and the
     * player is told they lack the resource.
     */
    public static void start(ServerPlayer player, DelugeSpellDefinition spell, int spellLevel) {
        // Ends any running channel first, with its stop packet and cooldown, before the new state
        // replaces it. stop() does nothing if none is running.
        stop(player, StopCause.INTERRUPTED);
        long now = player.m_9236_().m_46467_();
        int durationTicks = spell.getMaxDurationTicks(spellLevel);
        // A non-positive max duration means no limit, so endTick becomes Long.MAX_VALUE and the
        // expiry check never fires. For example, now 1000 with 200 duration ticks gives endTick
        // 1200.
        RainState state = new RainState(spellLevel, durationTicks > 0 ? now + durationTicks : Long.MAX_VALUE);
        // Setting nextHungerTick to now makes the hunger fallback charge on this first payment.
        state.nextHungerTick = now;

        // Payment happens before the state enters RAINS, so a failed first pulse leaves no channel
        // behind. The cooldown expiry is then set to the current tick and synced.
        if (!payPulse(player, spell, state, now)) {
            player.getCapability(PlayerSpellCapability.SPELL_DATA)
                    .ifPresent(data -> data.setCooldownExpiry(spell.getId(), now));
            CapabilityEventHandler.syncLearnedSpellsToClient(player);
            SpellCastManager.sendNotEnoughResource(player, spell);
            return;
        }
        // start() charges but never strikes. The first damage comes one interval later.
        state.nextPulseTick = now + spell.getRainIntervalTicks();
        RAINS.put(player.m_20148_(), state);

        refreshZone(player, spell);
        // A duration of 0 in the packet marks an unlimited channel. Otherwise it is the remaining
        // ticks.
        broadcast(player, true, state.endTick == Long.MAX_VALUE
                ? 0 : (int) (state.endTick - now));
    }

    private static void stop(ServerPlayer player, StopCause cause) {
        if (RAINS.isEmpty()) {
            return;
        }
        // Returning when nothing was removed keeps repeated calls, such as death followed by
        // logout, from broadcasting or starting the cooldown twice.
        if (RAINS.remove(player.m_20148_()) == null) {
            return;
        }
        DelugeSpellDefinition spell = DelugeSpellDefinition.INSTANCE;
        LevelingBridge.clearMagicRainZone(player);
        broadcast(player, false, 0);
        // Every cause starts the cooldown. Only DEPLETED also sends the not-enough-resource
        // message.
        SpellCastManager.startCooldown(player, spell);
        if (cause == StopCause.DEPLETED) {
            SpellCastManager.sendNotEnoughResource(player, spell);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick in the END phase and is skipped while nobody channels.
        if (event.phase != TickEvent.Phase.END || RAINS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        DelugeSpellDefinition spell = DelugeSpellDefinition.INSTANCE;

        // Players to stop are collected and stopped after the loop, since stop() removes from RAINS.
        List<ServerPlayer> ended = null;
        List<ServerPlayer> depleted = null;

        // Iterating a copy keeps the loop valid if RAINS changes mid-pass, for example when a
        // strike triggers onPlayerDeath for another channelling player.
        Iterator<Map.Entry<UUID, RainState>> it = new ArrayList<>(RAINS.entrySet()).iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, RainState> entry = it.next();
            RainState state = entry.getValue();
            // Identity comparison with the live map value skips entries removed or replaced after
            // the copy was taken.
            if (RAINS.get(entry.getKey()) != state) {
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // A caster missing from the player list is removed directly. No zone clearing,
            // broadcast or cooldown happens for it.
            if (player == null) {
                RAINS.remove(entry.getKey());
                continue;
            }
            // Expiry is checked before the pulse timer, so a channel that reaches endTick ends
            // without a final pulse.
            if (now >= state.endTick) {
                if (ended == null) {
                    ended = new ArrayList<>(2);
                }
                ended.add(player);
                continue;
            }
            if (now < state.nextPulseTick) {
                continue;
            }
            // The next pulse is scheduled from now, not from the old deadline, so a late pulse
            // delays later ones instead of catching up.
            state.nextPulseTick = now + spell.getRainIntervalTicks();
            // Within a pulse the order is pay, refresh the zone, then strike. A failed payment
            // skips the strike and queues a DEPLETED stop.
            if (!payPulse(player, spell, state, now)) {
                if (depleted == null) {
                    depleted = new ArrayList<>(2);
                }
                depleted.add(player);
                continue;
            }
            refreshZone(player, spell);
            pulse(player, spell, state);
        }

        if (ended != null) {
            for (ServerPlayer player : ended) {
                stop(player, StopCause.ENDED);
            }
        }
        if (depleted != null) {
            for (ServerPlayer player : depleted) {
                stop(player, StopCause.DEPLETED);
            }
        }
    }

    /**
     * Pays the pulse's upkeep over its interval. With CalnotiaRPGLeveling present the rain drains a
     * percentage of the player's max mana per second. Otherwise it falls back to the hunger drain. Returns
     * {@code false} when the upkeep can't be met and the channel should stop.
     */
    private static boolean payPulse(ServerPlayer player, DelugeSpellDefinition spell, RainState state, long now) {
        // When player.m_7500_() is true, the pulse costs nothing.
        if (player.m_7500_()) {
            return true;
        }
        if (LevelingBridge.isLoaded()) {
            // Cost is max mana times the percent per second, scaled by the interval in seconds.
            // For example, 200 max mana at 2 percent is 4 per second, so a 10-tick interval costs
            // 4 × 10 / 20 = 2.
            double manaPerSecond = LevelingBridge.getMaxMana(player)
                    * spell.getManaPercentPerSecond() / 100.0;
            double cost = manaPerSecond * spell.getRainIntervalTicks() / 20.0;
            if (cost <= 0) {
                return true;
            }
            // Checking first means a shortfall stops the channel without taking any mana.
            if (!LevelingBridge.hasManaExact(player, cost)) {
                return false;
            }
            return LevelingBridge.consumeManaExact(player, cost);
        }

        // Hunger fallback (no leveling)
        int amount = spell.getHungerDrainAmount();
        int interval = spell.getHungerDrainIntervalTicks();
        // Hunger runs on its own schedule, so pulses before nextHungerTick are free. A zero or
        // negative amount or interval disables the drain.
        if (amount <= 0 || interval <= 0 || now < state.nextHungerTick) {
            return true;
        }
        var foodData = player.m_36324_();
        // For example, food level 3 minus amount 4 gives -1, and the pulse fails. Level 4 drops to
        // exactly 0, and the pulse succeeds.
        int newLevel = foodData.m_38702_() - amount;
        if (newLevel < 0) {
            return false;
        }
        foodData.m_38705_(newLevel);
        // Only a successful charge schedules the next hunger deadline.
        state.nextHungerTick = now + interval;
        return true;
    }

    /**
     * Registers the rain zone around the caster with LevelingBridge. Refreshing it every pulse keeps
     * the zone following the player as they move.
     */
    private static void refreshZone(ServerPlayer player, DelugeSpellDefinition spell) {
        // Lifetime spans two pulse intervals plus a margin, so the next pulse refreshes the zone before it expires.
        LevelingBridge.setMagicRainZone(player,
                spell.getRainRadius(), spell.getVerticalRange(),
                spell.requiresOpenSky(),
                spell.getRainIntervalTicks() * 2 + 5);
    }

    private static void pulse(ServerPlayer player, DelugeSpellDefinition spell, RainState state) {
        ServerLevel level = player.m_284548_();
        double radius = spell.getRainRadius();
        double rSq = radius * radius;
        boolean requiresSky = spell.requiresOpenSky();

        // The box grows the caster's bounds by the radius horizontally and by the vertical range
        // above and below. The circular test below trims the box's corners.
        AABB box = player.m_20191_().m_82377_(radius, spell.getVerticalRange(), radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, box)) {
            if (target == player) {
                continue;
            }
            // Skips targets whose m_6084_() is false or m_5833_() is true, and every armor stand.
            if (!target.m_6084_() || target.m_5833_() || target instanceof ArmorStand) {
                continue;
            }
            if (!SpellCastManager.canAffect(player, target)) {
                continue;
            }
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            // Distance uses only x and z, so height is limited by the box alone. For example,
            // radius 5 gives rSq 25, and a target at dx 3, dz 4 lies exactly on 25 and is still
            // hit.
            if (dx * dx + dz * dz > rSq) {
                continue;
            }
            // With open sky required, a target is spared unless seesSky finds sky at its head or
            // feet.
            if (requiresSky && !seesSky(target)) {
                continue;
            }
            strike(player, spell, state.spellLevel, target);
        }
    }

    /** Deals one pulse of damage to the target, with its knockback suppressed. */
    private static void strike(ServerPlayer player, DelugeSpellDefinition spell, int spellLevel, LivingEntity target) {
        // The target's f_19802_ is saved so the finally block can restore it whichever damage path
        // runs.
        int previousInvulnerability = target.f_19802_;
        boolean landed;
        // Set before damage so knockback events fired inside the damage call are cancelled by
        // onKnockBack.
        strikeTarget = target;
        try {
            if (LevelingBridge.isLoaded()) {
                landed = LevelingBridge.dealSpellDamage(player, target, null,
                        spell.getBaseDamage(spellLevel),
                        spell.getRatioPercent(spellLevel),
                        spell.isPhysical(),
                        spell.getElement().getId());
            } else {
                // Only the standalone path zeroes f_19802_, so the hit isn't blocked by the
                // target's invulnerability frames.
                target.f_19802_ = 0;
                float standaloneDamage = (float) spell.getStandaloneDamage(spellLevel);
                landed = target.m_6469_(player.m_269291_().m_269104_(player, player), standaloneDamage);
            }
        } finally {
            // Clearing in finally means an exception during damage can't leave knockback
            // suppressed for later, unrelated hits.
            strikeTarget = null;
            // Restore the target's own invulnerability frames.
            target.f_19802_ = previousInvulnerability;
        }
        // Progression counts only hits the damage call reports as landed.
        if (landed) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    /**
     * The first check uses the entity's x and z at the bounding-box height f_82292_. The second
     * uses the position from m_20183_(). Either passing counts.
     */
    private static boolean seesSky(Entity entity) {
        // Two-check fallback: head block first, feet block second.
        return entity.m_9236_().m_45527_(BlockPos.m_274561_(
                entity.m_20185_(), entity.m_20191_().f_82292_, entity.m_20189_()))
                || entity.m_9236_().m_45527_(entity.m_20183_());
    }

    private static void broadcast(ServerPlayer player, boolean raining, int durationTicks) {
        // Sent to the caster and every player tracking it.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new DelugeRainStatePacket(player.m_20148_(), raining, durationTicks));
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Catches up a viewer who starts tracking a channelling ServerPlayer, since that viewer
        // missed the start broadcast.
        if (RAINS.isEmpty() || !(event.getTarget() instanceof ServerPlayer caster)) {
            return;
        }
        RainState state = RAINS.get(caster.m_20148_());
        if (state == null) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        long now = caster.m_9236_().m_46467_();
        // Clamped to at least 1 so a finite channel on its last tick is never sent as 0, which
        // clients read as unlimited.
        int durationTicks = state.endTick == Long.MAX_VALUE
                ? 0 : (int) Math.max(1L, state.endTick - now);
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DelugeRainStatePacket(caster.m_20148_(), true, durationTicks));
    }

    /**
     * Cancels knockback on the entity currently being struck by the rain.
     */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        // Identity matching limits the cancel to the entity being struck right now. Other
        // knockback passes through.
        if (strikeTarget != null && event.getEntity() == strikeTarget) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (RAINS.isEmpty()) {
            return;
        }
        // Any ServerPlayer death goes to stop(), which returns at once for players who aren't
        // channelling.
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // There is no isEmpty shortcut here, but stop() checks RAINS itself.
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // INTERRUPTED still starts the cooldown but sends no not-enough-resource message.
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, StopCause.INTERRUPTED);
        }
    }

    private static final class RainState {
        final int spellLevel;
        /**
         * Long.MAX_VALUE marks an unlimited channel. The two mutable deadlines below are advanced
         * by onServerTick and payPulse.
         */
        final long endTick;
        long nextPulseTick;
        long nextHungerTick;

        RainState(int spellLevel, long endTick) {
            this.spellLevel = spellLevel;
            this.endTick = endTick;
        }
    }

    /**
     * Only DEPLETED changes stop()'s behaviour. ENDED and INTERRUPTED are handled identically.
     */
    private enum StopCause {
        ENDED,
        DEPLETED,
        INTERRUPTED
    }
}
