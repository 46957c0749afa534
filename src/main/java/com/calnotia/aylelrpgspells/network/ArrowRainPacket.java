/*
 * Carries an Arrow Rain volley's centre, radius, wave count and timings from the server to the
 * client, and starts the client effect with them. encode and decode must keep the same field
 * order. decode and handle also cap values from the wire before they reach the effect.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ArrowRainClientEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — plays the Arrow Rain effect (see {@link ArrowRainClientEffect}) with the
 * volley parameters computed server-side.
 */
public class ArrowRainPacket {

    private final double x, y, z;
    private final float radius;
    private final int waves, firstDelayTicks, intervalTicks;

    public ArrowRainPacket(double x, double y, double z, float radius, int waves,
                            int firstDelayTicks, int intervalTicks) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.waves = waves;
        this.firstDelayTicks = firstDelayTicks;
        this.intervalTicks = intervalTicks;
    }

    public static void encode(ArrowRainPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.radius);
        // The three ints are written with m_130130_ and read back with m_130242_ in the same
        // order.
        buf.m_130130_(p.waves);
        buf.m_130130_(p.firstDelayTicks);
        buf.m_130130_(p.intervalTicks);
    }

    public static ArrowRainPacket decode(FriendlyByteBuf buf) {
        // Math.min caps the wave count at 32 and both tick values at 200; a received wave count of
        // 50, for example, becomes 32.
        return new ArrowRainPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), Math.min(32, buf.m_130242_()),
                Math.min(200, buf.m_130242_()), Math.min(200, buf.m_130242_()));
    }

    public static void handle(ArrowRainPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued through the network context and runs only on the client side. The
        // radius is capped at 12 there, so a radius of 20 plays as 12.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArrowRainClientEffect.start(p.x, p.y, p.z, Math.min(12f, p.radius),
                        p.waves, p.firstDelayTicks, p.intervalTicks)));
        ctx.get().setPacketHandled(true);
    }
}
