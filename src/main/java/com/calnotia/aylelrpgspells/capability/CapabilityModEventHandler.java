/*
 * Registers the PlayerSpellData and EquippedSpellsData capability types with Forge on the mod
 * event bus, so that both can be attached to and queried on game objects.
 */
package com.calnotia.aylelrpgspells.capability;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = CalnotiaRPGSpells.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class CapabilityModEventHandler {

    /**
     * Runs during mod loading, before any capability of either type can be looked up.
     */
    @SubscribeEvent
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerSpellData.class);
        event.register(EquippedSpellsData.class);
    }
}
