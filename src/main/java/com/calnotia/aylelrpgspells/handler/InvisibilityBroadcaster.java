/*
 * Sends one sync packet with the player's UUID, the invisible flag and an acrobat flag to the
 * player and every client tracking them.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SyncInvisibilityStatePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends the invisibility sync packet to the player and everything tracking them.
 */
public final class InvisibilityBroadcaster {

    private InvisibilityBroadcaster() {
    }

    /**
     * Broadcasts {@code invisible} for the player to all trackers including
     * themselves; the acrobat flag is read from the current server state
     * and is only set when invisible.
     */
    public static void broadcast(ServerPlayer player, boolean invisible) {
        InvisibilityStateManager.InvisibilityState state =
                invisible ? InvisibilityStateManager.getState(player.m_20148_()) : null;
        // Acrobat is false when not invisible or when no state is stored.
        boolean acrobat = state != null && state.acrobat;
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new SyncInvisibilityStatePacket(player.m_20148_(), invisible, acrobat));
    }
}
