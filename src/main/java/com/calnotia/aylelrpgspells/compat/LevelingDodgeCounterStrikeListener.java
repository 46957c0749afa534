/*
 * Forwards two leveling-API events to the Counter Strike passive singleton. Each dodge passes the
 * player and the attacker to its dodge handler, and each class change asks it to recompute the
 * player's dodge bonus. Both handlers are static subscribers, so the class must be registered on
 * an event bus for them to run.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;

import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Réagit aux esquives et aux changements de classe de Leveling pour la passive
 * « Contre d'instinct ».
 */
public final class LevelingDodgeCounterStrikeListener {

    private LevelingDodgeCounterStrikeListener() {}

    /** Chaque esquive d'un joueur est transmise à la passive « Contre d'instinct ». */
    @SubscribeEvent
    public static void onPlayerDodged(CalnotiaPlayerDodgedAttackEvent event) {
        CounterStrikeSpellDefinition.INSTANCE.onPlayerDodged(event.getPlayer(), event.getAttacker());
    }

    /** Réconcilie le bonus d'esquive de la passive au changement de classe. */
    @SubscribeEvent
    public static void onClassChanged(CalnotiaPlayerClassChangedEvent event) {
        CounterStrikeSpellDefinition.INSTANCE.refreshDodgeBonus(event.getPlayer());
    }
}
