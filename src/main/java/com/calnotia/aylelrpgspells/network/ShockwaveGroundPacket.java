/*
 * Carries a Warrior shockwave's line (origin, horizontal direction, length, half-width and speed)
 * from the server to the client once, at spawn, and starts the ground effect with those values.
 * encode and decode must keep the same field order.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ShockwaveGroundClientEffect;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — plays the shockwave ground effect (see {@link ShockwaveGroundClientEffect}) along the line
 * computed server-side.
 */
public class ShockwaveGroundPacket {

    private final double ox, oy, oz;
    private final float dirX, dirZ, length, halfWidth, speed;

    public ShockwaveGroundPacket(double ox, double oy, double oz, float dirX, float dirZ,
                                 float length, float halfWidth, float speed) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.dirX = dirX;
        this.dirZ = dirZ;
        this.length = length;
        this.halfWidth = halfWidth;
        this.speed = speed;
    }

    public static void encode(ShockwaveGroundPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.ox);
        buf.writeDouble(p.oy);
        buf.writeDouble(p.oz);
        buf.writeFloat(p.dirX);
        buf.writeFloat(p.dirZ);
        buf.writeFloat(p.length);
        buf.writeFloat(p.halfWidth);
        buf.writeFloat(p.speed);
    }

    public static ShockwaveGroundPacket decode(FriendlyByteBuf buf) {
        return new ShockwaveGroundPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(ShockwaveGroundPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Client-only work, queued through the network context like the sibling effect packets.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShockwaveGroundClientEffect.start(p.ox, p.oy, p.oz, p.dirX, p.dirZ,
                        p.length, p.halfWidth, p.speed)));
        ctx.get().setPacketHandled(true);
    }
}
