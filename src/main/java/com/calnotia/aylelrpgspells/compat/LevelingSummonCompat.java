/*
 * Connects summon entities to the leveling API through three optional hooks. A companion lister
 * reports the player's living Mornesprit and Light Angel. A restorer passes a mana fraction to a
 * Mornesprit. A class-change listener dissipates either summon once the player can no longer use
 * its spell. Each hook is registered in its own try that catches Throwable, so an API lacking one
 * hook still receives the others. Summons are found by the player's UUID through each entity's
 * activeOf lookup.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent;
import com.calnotia.aylelrpgspells.entity.LightAngelEntity;
import com.calnotia.aylelrpgspells.entity.MornespritEntity;
import com.calnotia.aylelrpgspells.spell.builtin.LightAngelSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.MornespritSpellDefinition;

import java.util.List;

import net.minecraftforge.common.MinecraftForge;

/**
 * Pont vers {@code CalnotiaRPGLeveling} autour des invocations (Mornesprit, Ange de lumière).
 *
 * <ul>
 *   <li>La liste des compagnons actifs du joueur.</li>
 *   <li>La <b>restauration</b> du mana du Mornesprit.</li>
 *   <li>La <b>dissipation</b> des invocations dont le sort n'est plus utilisable après un
 *       changement de classe.</li>
 * </ul>
 */
public final class LevelingSummonCompat {

    private LevelingSummonCompat() {}

    public static void register() {
        // ── Compagnons actifs du joueur : le Mornesprit d'abord, puis l'Ange.
        try {
            CalnotiaRPGAPI.registerPartyCompanionLister(player -> {
                MornespritEntity spirit = MornespritEntity.activeOf(player.m_20148_());
                LightAngelEntity angel = LightAngelEntity.activeOf(player.m_20148_());
                // A summon counts only when it is found and passes the entity check; one that is
                // found but fails the check is treated as absent.
                boolean hasSpirit = spirit != null && spirit.m_6084_();
                boolean hasAngel = angel != null && angel.m_6084_();
                if (!hasSpirit && !hasAngel) return List.of();
                // L'Ange n'a pas de mana ; le Mornesprit garde son réservoir.
                CalnotiaRPGAPI.PartyCompanionInfo angelInfo =
                        hasAngel ? new CalnotiaRPGAPI.PartyCompanionInfo(angel, "",
                                "entity.aylelrpgspells.light_angel",
                                angel.getSpellLevel(), 0f, 0f) : null;
                // Here angelInfo is never null: at least one summon exists and the spirit is
                // absent, so the angel is present.
                if (!hasSpirit) return List.of(angelInfo);
                CalnotiaRPGAPI.PartyCompanionInfo spiritInfo =
                        new CalnotiaRPGAPI.PartyCompanionInfo(spirit, "",
                                "entity.aylelrpgspells.mornesprit", spirit.getSpellLevel(),
                                spirit.getMana(), spirit.getMaxMana());
                return hasAngel ? List.of(spiritInfo, angelInfo) : List.of(spiritInfo);
            });
        } catch (Throwable ignored) {
            // API sans ce crochet : la liste des compagnons reste vide.
        }

        // ── Restauration : seul le mod des sorts connaît la jauge de mana du Mornesprit.
        try {
            CalnotiaRPGAPI.registerCompanionResourceRestorer((entity, fraction) -> {
                // Other entity types are ignored, so a restore request for any non-Mornesprit
                // companion does nothing.
                if (entity instanceof MornespritEntity spirit) {
                    spirit.restoreManaFraction(fraction);
                }
            });
        } catch (Throwable ignored) {
            // API sans ce crochet : pas de restauration de mana.
        }

        // ── Changement de classe : dissipe les invocations dont le sort n'est plus utilisable.
        try {
            MinecraftForge.EVENT_BUS.addListener((CalnotiaPlayerClassChangedEvent event) -> {
                MornespritEntity spirit = MornespritEntity.activeOf(event.getPlayer().m_20148_());
                // Each summon is checked against its own spell, so losing access to one spell
                // dissipates only that summon.
                if (spirit != null
                        && !LevelingBridge.canUseSpell(event.getPlayer(), MornespritSpellDefinition.INSTANCE))
                    spirit.dissipate();
                LightAngelEntity angel = LightAngelEntity.activeOf(event.getPlayer().m_20148_());
                if (angel != null
                        && !LevelingBridge.canUseSpell(event.getPlayer(), LightAngelSpellDefinition.INSTANCE))
                    angel.dissipate();
            });
        } catch (Throwable ignored) {
            // API sans l'événement de classe : les invocations restent actives.
        }
    }
}
