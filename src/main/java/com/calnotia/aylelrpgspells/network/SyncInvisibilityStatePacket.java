/*
 * Sends one player's spell invisibility state from the server to clients, keyed by UUID and with
 * an acrobat flag. handle passes the values to ClientPacketHandlers on the main thread. encode and
 * decode carry the UUID first and then the two booleans in the same order.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sincroniza o estado de invisibilidade de magia de um jogador para o cliente.
 */
public class SyncInvisibilityStatePacket {

    private final UUID playerId;
    private final boolean invisible;
    private final boolean acrobat;

    public SyncInvisibilityStatePacket(UUID playerId, boolean invisible) {
        // This form is for callers that have no acrobat state, and it sends acrobat as false.
        this(playerId, invisible, false);
    }

    public SyncInvisibilityStatePacket(UUID playerId, boolean invisible, boolean acrobat) {
        this.playerId = playerId;
        this.invisible = invisible;
        this.acrobat = acrobat;
    }

    public static void encode(SyncInvisibilityStatePacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.playerId);
        buf.writeBoolean(packet.invisible);
        buf.writeBoolean(packet.acrobat);
    }

    public static SyncInvisibilityStatePacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        boolean invisible = buf.readBoolean();
        boolean acrobat = buf.readBoolean();
        return new SyncInvisibilityStatePacket(id, invisible, acrobat);
    }

    public static void handle(SyncInvisibilityStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the client handler only on the client distribution. A dedicated server
        // that receives this packet never loads the client-only handler class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleInvisibilityState(packet.playerId, packet.invisible, packet.acrobat)));
        ctx.get().setPacketHandled(true);
    }
}
