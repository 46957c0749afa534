/*
 * Carries a client's request to start or release a cast for a spell slot. decode reads the int and
 * boolean in the order encode writes them. handle runs on the main thread through enqueueWork and
 * sends a release to SpellCastManager.releaseCast; any other packet goes to tryCast with the slot.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.handler.SpellCastManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CastSpellPacket {

    private final int slotIndex;
    private final boolean released;

    /**
     * Defaults released to false, so this packet asks to start a cast.
     */
    public CastSpellPacket(int slotIndex) {
        this(slotIndex, false);
    }

    public CastSpellPacket(int slotIndex, boolean released) {
        this.slotIndex = slotIndex;
        this.released = released;
    }

    public static void encode(CastSpellPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.slotIndex);
        buf.writeBoolean(msg.released);
    }

    public static CastSpellPacket decode(FriendlyByteBuf buf) {
        return new CastSpellPacket(buf.readInt(), buf.readBoolean());
    }

    public static void handle(CastSpellPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sending player there is no one to cast for, so the queued work does nothing.
            if (player == null) return;
            if (msg.released) {
                SpellCastManager.releaseCast(player);
            } else {
                SpellCastManager.tryCast(player, msg.slotIndex);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
