/*
 * Carries a caster's deluge rain state: the caster UUID, whether it is raining, and the ticks
 * left. encode writes the fields and decode reads them back in the same order. handle defers to
 * the main thread and only on the client passes the three values to
 * DelugeRainClientEffects.onRainState.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.DelugeRainClientEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DelugeRainStatePacket {

    private final UUID casterId;
    private final boolean raining;
    private final int remainingTicks;

    public DelugeRainStatePacket(UUID casterId, boolean raining, int remainingTicks) {
        this.casterId = casterId;
        this.raining = raining;
        this.remainingTicks = remainingTicks;
    }

    public static void encode(DelugeRainStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.casterId);
        buf.writeBoolean(msg.raining);
        // Negative tick counts are sent as zero, so -5 arrives as 0 and the client never receives
        // a negative remainder.
        buf.m_130130_(Math.max(0, msg.remainingTicks));
    }

    public static DelugeRainStatePacket decode(FriendlyByteBuf buf) {
        return new DelugeRainStatePacket(buf.m_130259_(), buf.readBoolean(), buf.m_130242_());
    }

    public static void handle(DelugeRainStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DelugeRainClientEffects.onRainState(msg.casterId, msg.raining, msg.remainingTicks)));
        ctx.get().setPacketHandled(true);
    }
}
