/*
 * Relays the leveling API's frozen-ended event, with the affected entity, to the frost spell
 * manager. register attaches the listener inside a try that swallows any Throwable, so an API
 * without this event leaves the relay inactive and does not stop loading.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent;
import com.calnotia.aylelrpgspells.handler.FrostSpellManager;

import net.minecraftforge.common.MinecraftForge;

/**
 * Réagit à la fin du gel de Leveling sur le bus Forge.
 */
public final class LevelingFrostListener {

    public static void register() {
        try {
            MinecraftForge.EVENT_BUS.addListener(LevelingFrostListener::onFrozenEnded);
        } catch (Throwable ignored) {
            // API absente : rien à écouter.
        }
    }

    private static void onFrozenEnded(CalnotiaFrozenEndedEvent event) {
        FrostSpellManager.onFrozenEnded(event.getEntity());
    }

    private LevelingFrostListener() {}
}
