/*
 * Snapshots the spell held in each equipped slot and sends it with the slot count. On the client,
 * handle passes both to ClientPacketHandlers.handleSyncEquipped on the main thread. The public
 * constructor builds the array from EquippedSpellsData, while decode rebuilds it through the
 * private constructor from the count and strings, read in encode's order.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncEquippedSpellsPacket {

    private final int slotCount;
    private final String[] slots;

    public SyncEquippedSpellsPacket(EquippedSpellsData data) {
        this.slotCount = data.getSlotCount();
        this.slots = new String[slotCount];
        for (int i = 0; i < slotCount; i++) {
            String spell = data.getSpellInSlot(i);
            // An empty slot, where the spell is null, is stored as an empty string so encode has a
            // string to write for every slot.
            this.slots[i] = spell != null ? spell : "";
        }
    }

    private SyncEquippedSpellsPacket(int slotCount, String[] slots) {
        this.slotCount = slotCount;
        this.slots = slots;
    }

    public static void encode(SyncEquippedSpellsPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.slotCount);
        for (String slot : packet.slots) {
            buf.m_130070_(slot);
        }
    }

    public static SyncEquippedSpellsPacket decode(FriendlyByteBuf buf) {
        // encode writes one string per array element after the count, and the public constructor
        // sizes the array to slotCount, so this count matches the number of strings that follow.
        int count = buf.readInt();
        String[] slots = new String[count];
        for (int i = 0; i < count; i++) {
            slots[i] = buf.m_130277_();
        }
        return new SyncEquippedSpellsPacket(count, slots);
    }

    public static void handle(SyncEquippedSpellsPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSyncEquipped(packet.slotCount, packet.slots)));
        ctx.get().setPacketHandled(true);
    }
}
