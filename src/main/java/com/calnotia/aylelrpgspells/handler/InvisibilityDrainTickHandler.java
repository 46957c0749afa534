/*
 * Once per server tick, walks every active invisibility state and ends it when the caster is
 * offline, its duration has run out, or the caster can no longer pay its upkeep. Upkeep comes from
 * Leveling mana or endurance when the aylelrpgleveling mod is loaded, and otherwise from the food
 * level. Each resource is charged on its own interval, counted from the last charge.
 * Patient-shadow states get the player's position every tick, so standing still can skip the
 * charge. Ended states are removed through the iterator before InvisibilityBreakHelper is told.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-tick invisibility drain and duration re-check.
 * Uses Leveling mana or endurance, or Minecraft hunger when Leveling is absent.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class InvisibilityDrainTickHandler {

    private InvisibilityDrainTickHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does the work, so it runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!InvisibilityStateManager.hasAnyActive()) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;
        // All expiry and interval checks in this pass use this one level's game time, while
        // setInvisible stamped each state from the caster's own level.
        long now = server.m_129783_().m_46467_();
        // The mod lookup runs once per tick and is passed down, so every state this tick uses the
        // same resource choice.
        boolean levelingLoaded = ModList.get().isLoaded("aylelrpgleveling");

        Iterator<Map.Entry<UUID, InvisibilityStateManager.InvisibilityState>> it = InvisibilityStateManager.getAllActive().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, InvisibilityStateManager.InvisibilityState> entry = it.next();
            UUID playerId = entry.getKey();
            InvisibilityStateManager.InvisibilityState state = entry.getValue();

            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                // An offline player is dropped with no end callback, since there is no player
                // object to pass to it.
                it.remove();
                continue;
            }

            // Expiry is inclusive: a cast at 1000 with 200 ticks gives expiry 1200 and ends on the
            // tick where now reaches 1200. States with no duration carry Long.MAX_VALUE and never
            // reach this branch.
            if (now >= state.expiryGameTime) {
                it.remove();
                InvisibilityBreakHelper.onInvisibilityEnded(player, state.spellId, InvisibilityBreakHelper.BreakCause.DURATION_EXPIRED);
                continue;
            }

            if (state.patientShadow) {
                // Stillness is sampled every tick, independent of the drain interval, so it keeps
                // measuring between charges.
                state.trackStillness(player.m_20185_(), player.m_20186_(), player.m_20189_(), now);
            }

            if (!drainResources(player, state, now, levelingLoaded)) {
                it.remove();
                InvisibilityBreakHelper.onInvisibilityEnded(player, state.spellId, InvisibilityBreakHelper.BreakCause.RESOURCE_DEPLETED);
            }
        }
    }

    /**
     * Returns false only when a charge is due and the player cannot cover it; true keeps the
     * invisibility. A zero or negative amount or interval disables that drain. The last-charge
     * tick moves forward before the payment check, so the interval counts from the attempt.
     * Example: with interval 40 and the last charge at 1000, ticks 1001 to 1039 return early and
     * tick 1040 charges.
     */
    private static boolean drainResources(ServerPlayer player, InvisibilityStateManager.InvisibilityState state, long now, boolean levelingLoaded) {
        if (levelingLoaded) {
            if (state.manaDrainAmount <= 0 || state.manaDrainIntervalTicks <= 0) return true;
            if (now - state.lastManaDrainTick < state.manaDrainIntervalTicks) return true;
            state.lastManaDrainTick = now;

            // Patient shadow: no drain while the player holds still
            if (state.patientShadow && state.isStill()) return true;

            ISpellDefinition sd = SpellRegistry.get(state.spellId);
            // Mana is used only when the spell is registered and reports that it does not use
            // endurance; an unknown spell id falls through to endurance.
            if (sd != null && !sd.usesEndurance(player)) {
                // Checking before consuming means a player who cannot cover the amount pays
                // nothing, and the state ends.
                if (!LevelingBridge.hasManaExact(player, state.manaDrainAmount)) return false;
                LevelingBridge.consumeManaExact(player, state.manaDrainAmount);
            } else {
                if (!LevelingBridge.hasEndurance(player, state.manaDrainAmount)) return false;
                LevelingBridge.consumeEndurance(player, state.manaDrainAmount);
            }
            return true;
        }

        if (state.hungerDrainAmount <= 0 || state.hungerDrainIntervalTicks <= 0) return true;
        if (now - state.lastHungerDrainTick < state.hungerDrainIntervalTicks) return true;
        state.lastHungerDrainTick = now;

        int food = player.m_36324_().m_38702_();
        // Food may drop to exactly zero: with food 6 and amount 6 the player pays and is left with
        // 0, while food 5 ends the invisibility.
        if (food < state.hungerDrainAmount) return false;
        player.m_36324_().m_38705_(food - state.hungerDrainAmount);
        return true;
    }
}
