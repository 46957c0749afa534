/*
 * Carries a disguise choice in both directions. The server sends a list of candidate players, each
 * with a UUID, name, online flag and skin string, and the client answers with the UUID it picked.
 * A leading boolean on the wire tells decode which form follows. handle uses the receiving side to
 * decide whether to open the selector screen or pass the choice to DisguiseManager.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.gui.DisguiseChoiceScreen;
import com.calnotia.aylelrpgspells.handler.DisguiseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Disguise selector transport. When {@link #chosen} is present, the packet is a client
 * choice sent back to the server. Otherwise it is a server menu payload.
 */
public class DisguiseChoicePacket {

    /**
     * Caps the entry count in both encode and decode; with 650 entries, only the first 500 are
     * written.
     */
    private static final int MAX_ENTRIES = 500;

    private final List<Entry> entries;
    private final UUID chosen;

    public record Entry(UUID id, String name, boolean online, String skin) {
    }

    private DisguiseChoicePacket(List<Entry> entries, UUID chosen) {
        this.entries = entries;
        this.chosen = chosen;
    }

    public static DisguiseChoicePacket open(List<Entry> entries) {
        return new DisguiseChoicePacket(entries, null);
    }

    public static DisguiseChoicePacket choose(UUID id) {
        // A choice carries an empty list, because encode writes only the UUID for it.
        return new DisguiseChoicePacket(List.of(), id);
    }

    public static void encode(DisguiseChoicePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.chosen != null);
        if (packet.chosen != null) {
            buf.m_130077_(packet.chosen);
            return;
        }

        int writeCount = Math.min(MAX_ENTRIES, packet.entries.size());
        buf.m_130130_(writeCount);
        for (int i = 0; i < writeCount; i++) {
            Entry entry = packet.entries.get(i);
            buf.m_130077_(entry.id());
            // The name is written with a limit of 16 and the skin with Short.MAX_VALUE. A null
            // skin is sent as an empty string, so decoded entries never hold a null skin.
            buf.m_130072_(entry.name(), 16);
            buf.writeBoolean(entry.online());
            buf.m_130072_(entry.skin() == null ? "" : entry.skin(), Short.MAX_VALUE);
        }
    }

    public static DisguiseChoicePacket decode(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return choose(buf.m_130259_());
        }

        int count = Math.min(MAX_ENTRIES, buf.m_130242_());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.m_130259_(), buf.m_130136_(16), buf.readBoolean(), buf.m_130136_(Short.MAX_VALUE)));
        }
        return open(entries);
    }

    public static void handle(DisguiseChoicePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The reception side is read once, before the work is queued, from the same context the
        // queued work later uses.
        boolean server = ctx.get().getDirection().getReceptionSide().isServer();
        ctx.get().enqueueWork(() -> {
            // The server acts only on a choice that has a sender and ignores a menu payload. The
            // client, for its part, ignores a choice.
            if (server) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null && packet.chosen != null) {
                    DisguiseManager.onChoice(player, packet.chosen);
                }
            } else if (packet.chosen == null) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DisguiseChoiceScreen.open(packet.entries));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
