/*
 * Carries a spell id and a world position for a spell impact to the client, where handle passes
 * them to ClientPacketHandlers.handleImpact. decode must read the id and the three coordinates in
 * exactly the order encode writes them, because the buffer holds no field tags.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SpellImpactPacket {

    private final String spellId;
    private final double x, y, z;

    public SpellImpactPacket(String spellId, double x, double y, double z) {
        this.spellId = spellId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(SpellImpactPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.spellId);
        buf.writeDouble(packet.x);
        buf.writeDouble(packet.y);
        buf.writeDouble(packet.z);
    }

    public static SpellImpactPacket decode(FriendlyByteBuf buf) {
        return new SpellImpactPacket(buf.m_130277_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(SpellImpactPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and DistExecutor runs the client handler only
        // on the client dist, so a dedicated server never reaches it.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandlers.handleImpact(packet.spellId, packet.x, packet.y, packet.z)));
        ctx.get().setPacketHandled(true);
    }
}
