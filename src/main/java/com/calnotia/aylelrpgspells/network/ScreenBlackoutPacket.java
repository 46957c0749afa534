/*
 * Tells the client to black out the screen for a number of ticks. The count is bounded on arrival
 * and handed to ClientPacketHandlers on the client's main thread.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ScreenBlackoutPacket {
    private final int ticks;

    public ScreenBlackoutPacket(int ticks) {
        this.ticks = ticks;
    }

    public static void encode(ScreenBlackoutPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.ticks);
    }

    public static ScreenBlackoutPacket decode(FriendlyByteBuf buf) {
        // Bounds the tick count to 1 through 200: 0 or a negative value becomes 1, and 500 becomes
        // 200. encode sends the value without bounds.
        return new ScreenBlackoutPacket(Math.max(1, Math.min(200, buf.m_130242_())));
    }

    public static void handle(ScreenBlackoutPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleScreenBlackout(packet.ticks)));
        ctx.get().setPacketHandled(true);
    }
}
