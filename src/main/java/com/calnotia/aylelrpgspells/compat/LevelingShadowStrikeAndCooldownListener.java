/*
 * Forwards two leveling-API events to this mod's managers. An Assassin shadow double strike goes
 * to the shadow manager with the player and the target. A cooldown-reduction request goes to the
 * cast manager with the player and a percentage of the full cooldown. Both handlers are static
 * subscribers, so the class must be registered on an event bus, and neither writes anything back
 * to the event.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent;
import com.calnotia.aylelrpgspells.handler.AssassinShadowManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;

import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Événements de {@code CalnotiaRPGLeveling} : frappe double de l'Ombre de l'Assassin et
 * demande de réduction des recharges de sorts.
 *
 * @see com.calnotia.aylelrpgspells.handler.AssassinShadowManager
 */
public final class LevelingShadowStrikeAndCooldownListener {

    private LevelingShadowStrikeAndCooldownListener() {}

    /** Frappe double de l'Ombre du joueur sur une cible. */
    @SubscribeEvent
    public static void onDoubleShadowStrike(CalnotiaAssassinShadowDoubleStrikeEvent event) {
        AssassinShadowManager.onDoubleShadowStrike(event.getPlayer(), event.getTarget());
    }

    /**
     * Leveling demande de réduire les recharges de sorts en cours ; les recharges appartiennent
     * au mod des sorts.
     */
    @SubscribeEvent
    public static void onCooldownReductionRequest(CalnotiaSpellCooldownReductionRequestEvent event) {
        SpellCastManager.reduceRunningCooldowns(event.getPlayer(), event.getPercentOfFullCooldown());
    }
}
