/*
 * Tells clients about a caster's spell state change: which entity, which spell, how long and which
 * phase. encode writes the four fields in a fixed order and decode reads them back the same way.
 * handle passes them unchanged to ClientPacketHandlers.handleCastState on the client's main
 * thread.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SpellCastStatePacket {
    /**
     * Phase codes carried in the final byte. Nothing here checks that a received value is one of
     * these six.
     */
    public static final byte STATE_START = 0;
    public static final byte STATE_FINISHED = 1;
    public static final byte STATE_CANCELED = 2;
    public static final byte STATE_CHANNEL_START = 3;
    public static final byte STATE_CHANNEL_END = 4;
    public static final byte STATE_GESTURE = 5;

    private final UUID casterId;
    private final String spellId;
    private final int durationTicks;
    private final byte state;

    public SpellCastStatePacket(UUID casterId, String spellId, int durationTicks, byte state) {
        this.casterId = casterId;
        this.spellId = spellId;
        this.durationTicks = durationTicks;
        this.state = state;
    }

    public static void encode(SpellCastStatePacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.casterId);
        buf.m_130070_(packet.spellId);
        buf.m_130130_(packet.durationTicks);
        buf.writeByte(packet.state);
    }

    public static SpellCastStatePacket decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the reads follow the order encode
        // wrote: UUID, string, int, then byte. Reordering the constructor parameters would break
        // that match.
        return new SpellCastStatePacket(buf.m_130259_(), buf.m_130277_(), buf.m_130242_(), buf.readByte());
    }

    public static void handle(SpellCastStatePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleCastState(
                        packet.casterId, packet.spellId, packet.durationTicks, packet.state)));
        ctx.get().setPacketHandled(true);
    }
}
