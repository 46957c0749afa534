/*
 * Tells clients to show the note shield bubble on one entity for a number of ticks. encode and
 * decode carry the entity id and then the duration. handle forwards both values to
 * WanderingNoteShieldBubbleRenderer on the main thread, and only on the client distribution, so a
 * dedicated server never loads the renderer.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.WanderingNoteShieldBubbleRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Ativa o renderer cliente-only de bolha do escudo da nota. */
public class WanderingNoteShieldBubblePacket {
    private final int entityId;
    private final int durationTicks;

    public WanderingNoteShieldBubblePacket(int entityId, int durationTicks) {
        this.entityId = entityId;
        this.durationTicks = durationTicks;
    }

    public static void encode(WanderingNoteShieldBubblePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        // Negative durations are sent as 0, while the entity id is written as given. The receiver
        // therefore never gets a duration below zero.
        buf.m_130130_(Math.max(0, packet.durationTicks));
    }

    public static WanderingNoteShieldBubblePacket decode(FriendlyByteBuf buf) {
        return new WanderingNoteShieldBubblePacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(WanderingNoteShieldBubblePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WanderingNoteShieldBubbleRenderer.receive(packet.entityId, packet.durationTicks)));
        ctx.get().setPacketHandled(true);
    }
}
