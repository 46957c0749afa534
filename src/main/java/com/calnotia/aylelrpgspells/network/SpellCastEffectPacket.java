/*
 * Carries a spell id and a position so the receiving client can show that spell's cast effect
 * there. encode writes the string and then three doubles, and decode reads them in that same
 * order, so changing only one side misaligns every field after it. handle queues work on the main
 * thread and calls ClientPacketHandlers.handleCastEffect only on the client dist.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * SERVER -> CLIENT
 * Tells the client to play the cast VFX for a spell at the given position.
 */
public class SpellCastEffectPacket {

    private final String spellId;
    private final double x, y, z;

    public SpellCastEffectPacket(String spellId, double x, double y, double z) {
        this.spellId = spellId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(SpellCastEffectPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.spellId);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
    }

    public static SpellCastEffectPacket decode(FriendlyByteBuf buf) {
        return new SpellCastEffectPacket(buf.m_130277_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(SpellCastEffectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleCastEffect(msg.spellId, msg.x, msg.y, msg.z)));
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
