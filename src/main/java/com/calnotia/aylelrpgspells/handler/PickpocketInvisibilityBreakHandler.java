/*
 * Reacts when a stealth action fails: a failed pickpocket is first passed to the Pickpocket spell,
 * then, if the thief has an active invisibility state, that invisibility is broken with cause
 * PICKPOCKET_FAILED.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent;
import com.calnotia.aylelrpgspells.spell.builtin.PickpocketSpellDefinition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Une action furtive ratée casse l'invisibilité du voleur ; un vol à la tire
 * raté prévient aussi le sort Pickpocket.
 */
public final class PickpocketInvisibilityBreakHandler {

    private PickpocketInvisibilityBreakHandler() {
    }

    @SubscribeEvent
    public static void onStealthActionFailed(CalnotiaStealthActionFailedEvent event) {
        ServerPlayer thief = event.getThief();
        // Events without a thief are ignored.
        if (thief == null) return;

        // Vol à la tire raté : le sort Pickpocket réagit.
        if (event.getAction() == CalnotiaStealthActionFailedEvent.Action.PICKPOCKET) {
            PickpocketSpellDefinition.onPickpocketFailed(thief, event.getTarget());
        }

        // L'invisibilité active du voleur s'en va.
        if (!InvisibilityStateManager.hasAnyActive()) return;
        // hasAnyActive is a cheap check that skips the per-player lookup when no one is invisible.
        InvisibilityStateManager.InvisibilityState state = InvisibilityStateManager.getState(thief.m_20148_());
        if (state == null) return;

        InvisibilityBreakHelper.breakInvisibility(thief, state.spellId,
                InvisibilityBreakHelper.BreakCause.PICKPOCKET_FAILED);
    }
}
