/*
 * Attaches spell and equipped-spell capabilities to every player entity and pushes their contents
 * to the owning client whenever it logs in, respawns or changes dimension. On login it first
 * re-applies cooldowns for learned spells whose effect is still flagged active, then sends the
 * server spell config, then the learned and equipped data. syncSpellsToClient is public so other
 * code can trigger the same full sync, while syncLearnedSpellsToClient sends only the
 * learned-spell packet.
 */
package com.calnotia.aylelrpgspells.capability;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SyncEquippedSpellsPacket;
import com.calnotia.aylelrpgspells.network.SyncLearnedSpellsPacket;
import com.calnotia.aylelrpgspells.network.SyncSpellConfigPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

@Mod.EventBusSubscriber(modid = CalnotiaRPGSpells.MOD_ID)
public class CapabilityEventHandler {

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Both capabilities go onto every Player on either side, and every later lookup still goes
        // through ifPresent, so a player without them is simply skipped.
        if (event.getObject() instanceof Player) {
            event.addCapability(PlayerSpellCapability.ID, new PlayerSpellCapability());
            event.addCapability(PlayerEquippedCapability.ID, new PlayerEquippedCapability());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled, because every step below sends packets through the
        // player's connection.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer serverPlayer)) return;

        serverPlayer.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(data -> {
            for (String spellId : data.getLearnedSpells()) {
                // Only spells flagged active are touched. Known ones get their cooldown reset
                // without a packet, because the full sync at the end of this method sends the
                // state anyway. Ids that SpellRegistry no longer knows get an expiry of 0.
                if (!data.isEffectActive(spellId)) continue;
                ISpellDefinition def = SpellRegistry.get(spellId);
                if (def != null) {
                    SpellCastManager.setCooldownWithoutSync(serverPlayer, def);
                } else {
                    data.setCooldownExpiry(spellId, 0L);
                }
            }
        });
        // The spell config is sent before the learned and equipped spell packets on login.
        ModNetwork.CHANNEL.sendTo(SyncSpellConfigPacket.fromServerConfig(),
                serverPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        syncSpellsToClient(serverPlayer);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            syncSpellsToClient(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            syncSpellsToClient(serverPlayer);
        }
    }

    public static void syncSpellsToClient(net.minecraft.server.level.ServerPlayer serverPlayer) {
        syncLearnedSpellsToClient(serverPlayer);
        // The dodge bonus is refreshed on every full sync, between the learned-spell packet and
        // the equipped-spell packet.
        CounterStrikeSpellDefinition.INSTANCE.refreshDodgeBonus(serverPlayer);

        // Sync equipped
        serverPlayer.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).ifPresent(data -> {
            ModNetwork.CHANNEL.sendTo(new SyncEquippedSpellsPacket(data),
                    serverPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        });
    }

    public static void syncLearnedSpellsToClient(net.minecraft.server.level.ServerPlayer serverPlayer) {
        // The time is read once, before the lookup, and that same value is passed into the packet
        // together with the capability data.
        long currentTick = serverPlayer.m_9236_().m_46467_();
        serverPlayer.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(data -> {
            ModNetwork.CHANNEL.sendTo(new SyncLearnedSpellsPacket(data, currentTick),
                    serverPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        });
    }
}
