/*
 * Server-side event hooks that enforce invisibility's combat rules. A hit dealt by an invisible
 * player ends the invisibility, optionally blinding the victim first. Mobs cannot switch their
 * target onto an invisible player, the acrobat boon zeroes fall distance, and death clears the
 * stored state and tells clients. Each handler first checks InvisibilityStateManager.hasAnyActive,
 * so while nobody is invisible every event costs only one map-emptiness test.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class InvisibilityCombatHandler {

    private InvisibilityCombatHandler() {}

    /**
     * Break invisibility when the player attacks (deals damage).
     * Skipped during Leveling's alteration tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!InvisibilityStateManager.hasAnyActive()) return;
        // This handler runs at lowest priority, so other listeners can cancel the hit first; a
        // cancelled hit leaves invisibility intact.
        if (event.isCanceled()) return;
        // Only damage credited to a server player can break that player's invisibility; hits from
        // mobs or with no attacker are ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (LevelingBridge.isAlterationTickInProgress()) return;

        InvisibilityStateManager.InvisibilityState state = InvisibilityStateManager.getState(attacker.m_20148_());
        // A hit by a player who holds no invisibility state changes nothing.
        if (state == null) return;

        // Blinding Strike: before removing the invisibility, apply Blindness to the struck target
        if (state.blindingStrike && event.getEntity() != attacker) {
            InvisibilitySpellDefinition.blind(attacker, event.getEntity(), state.blindingTicks);
        }

        InvisibilityBreakHelper.breakInvisibility(attacker, state.spellId, InvisibilityBreakHelper.BreakCause.ATTACKED);
    }

    /**
     * Prevent entities from targeting a player who is currently invisible.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!InvisibilityStateManager.hasAnyActive()) return;
        if (!(event.getNewTarget() instanceof ServerPlayer target)) return;
        // If the target is invisible, cancel the targeting assignment
        if (InvisibilityStateManager.isInvisible(target.m_20148_())) {
            // This only blocks new target assignments; a mob already targeting the player before
            // invisibility began is not touched by this handler.
            event.setCanceled(true);
        }
    }

    /**
     * Acrobat: negate fall damage while the player is invisible.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!InvisibilityStateManager.hasAnyActive()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        InvisibilityStateManager.InvisibilityState state = InvisibilityStateManager.getState(player.m_20148_());
        if (state != null && state.acrobat) {
            // Zeroing the fall distance removes the fall damage derived from it, while the fall
            // event itself still goes ahead.
            event.setDistance(0f);
        }
    }

    /**
     * Clean up all invisibility and veil boon state on player death.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!InvisibilityStateManager.hasAnyActive()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Veil boons are removed on every server player's death, even one who is not invisible,
        // because this runs before the state lookup.
        InvisibilitySpellDefinition.removeVeilBoons(player);
        InvisibilityStateManager.InvisibilityState state = InvisibilityStateManager.clearInvisible(player.m_20148_());
        if (state != null) {
            // Clients are told the player is visible again only when a state was actually removed;
            // unlike logout, no cooldown is set here.
            InvisibilityBroadcaster.broadcast(player, false);
        }
    }
}
