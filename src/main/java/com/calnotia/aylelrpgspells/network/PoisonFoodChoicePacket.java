/*
 * Runs a two-way exchange for choosing food to poison. The server sends an open packet listing
 * candidate slots with their item stacks, and the client shows PoisonFoodChoiceScreen. The client
 * answers with a choose packet holding one slot, which handle passes to PoisoningManager.onChoice
 * for the sending player. The leading boolean tells encode, decode and handle which of the two
 * shapes they are dealing with.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.gui.PoisonFoodChoiceScreen;
import com.calnotia.aylelrpgspells.handler.PoisoningManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PoisonFoodChoicePacket {
    /**
     * Caps the entry count on both sides, and decode also caps size with it.
     */
    private static final int MAX_ENTRIES = 64;

    private final boolean choice;
    private final boolean playerInventory;
    private final int size;
    private final int doses;
    private final List<Entry> entries;
    /**
     * Only meaningful when choice is true. Open packets hold -1 here, and choose packets leave the
     * other fields at false, 0 and an empty list.
     */
    private final int chosenSlot;

    public record Entry(int slot, ItemStack stack) {
    }

    private PoisonFoodChoicePacket(boolean choice, boolean playerInventory, int size, int doses, List<Entry> entries,
                                   int chosenSlot) {
        this.choice = choice;
        this.playerInventory = playerInventory;
        this.size = size;
        this.doses = doses;
        this.entries = entries;
        this.chosenSlot = chosenSlot;
    }

    public static PoisonFoodChoicePacket open(boolean playerInventory, int size, int doses, List<Entry> entries) {
        return new PoisonFoodChoicePacket(false, playerInventory, size, doses, entries, -1);
    }

    public static PoisonFoodChoicePacket choose(int slot) {
        return new PoisonFoodChoicePacket(true, false, 0, 0, List.of(), slot);
    }

    public static void encode(PoisonFoodChoicePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.choice);
        // A choose packet writes only the slot after the flag, and decode's first branch reads
        // exactly that.
        if (packet.choice) {
            buf.m_130130_(packet.chosenSlot);
            return;
        }
        buf.writeBoolean(packet.playerInventory);
        buf.m_130130_(packet.size);
        buf.m_130130_(packet.doses);
        // Entries past 64 are dropped. The count written matches the number of slot and stack
        // pairs that follow, and decode relies on this to read the right number of pairs.
        int count = Math.min(MAX_ENTRIES, packet.entries.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130130_(packet.entries.get(i).slot());
            buf.m_130055_(packet.entries.get(i).stack());
        }
    }

    public static PoisonFoodChoicePacket decode(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return choose(buf.m_130242_());
        }
        boolean playerInventory = buf.readBoolean();
        int size = Math.min(MAX_ENTRIES, buf.m_130242_());
        int doses = buf.m_130242_();
        int count = Math.min(MAX_ENTRIES, buf.m_130242_());
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Constructor arguments are evaluated left to right, so the slot is read before the
            // stack, matching encode's order.
            entries.add(new Entry(buf.m_130242_(), buf.m_130267_()));
        }
        return open(playerInventory, size, doses, entries);
    }

    public static void handle(PoisonFoodChoicePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The direction is read before queuing, so the queued lambda can branch on which side
        // received the packet.
        boolean toServer = ctx.get().getDirection().getReceptionSide().isServer();
        ctx.get().enqueueWork(() -> {
            if (toServer) {
                ServerPlayer player = ctx.get().getSender();
                // A choose packet acts only on the server and only with a known sender. An open
                // packet that reaches the server is ignored.
                if (player != null && packet.choice) {
                    PoisoningManager.onChoice(player, packet.chosenSlot);
                }
            } else if (!packet.choice) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> PoisonFoodChoiceScreen.open(packet.playerInventory, packet.size, packet.doses,
                                packet.entries));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
