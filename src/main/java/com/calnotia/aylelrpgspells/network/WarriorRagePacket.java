/*
 * Triggers the client-only warrior rage effect for one player. The packet carries the player's
 * UUID, a charge count and a full flag, encoded and decoded in that order. handle passes them to
 * WarriorRageClientEffect on the main thread, and only on the client distribution.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.WarriorRageClientEffect;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Dispara o efeito cliente-only da furia do guerreiro. */
public class WarriorRagePacket {
    private final UUID playerId;
    private final int charges;
    private final boolean full;

    public WarriorRagePacket(UUID playerId, int charges, boolean full) {
        this.playerId = playerId;
        this.charges = charges;
        this.full = full;
    }

    public static void encode(WarriorRagePacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.playerId);
        // Charges are clamped to at least 0 before writing, so a negative value built on the
        // server arrives as 0.
        buf.m_130130_(Math.max(0, packet.charges));
        buf.writeBoolean(packet.full);
    }

    public static WarriorRagePacket decode(FriendlyByteBuf buf) {
        return new WarriorRagePacket(buf.m_130259_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(WarriorRagePacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WarriorRageClientEffect.onRage(packet.playerId, packet.charges, packet.full)));
        ctx.get().setPacketHandled(true);
    }
}
