// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.client.PlayerItemSourceSnapshotClientCache, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

/** Client copy of the local player's items that pass a registered filter, per filter id. */
public final class PlayerItemSourceSnapshotClientCache {
    private static final Map<String, List<Entry>> ENTRIES = new HashMap<>();

    private PlayerItemSourceSnapshotClientCache() {
    }

    public record Entry(String sourceId, Component sourceLabel, boolean isInInventory, int slot, ItemStack stack) {
    }

    /** Takes the snapshot at once from the sources of the server player behind this client (the round trip, in one process). */
    public static void request(String filterId) {
        Predicate<ItemStack> filter = CalnotiaRPGAPI.getPlayerItemSourceFilter(filterId);
        Player player = Minecraft.m_91087_().f_91074_ != null ? NetworkHooks.connectedPlayer : null;
        List<Entry> entries = new ArrayList<>();
        if (filter != null && player != null) {
            for (CalnotiaRPGAPI.PlayerItemSource source : CalnotiaRPGAPI.getPlayerItemSources(player)) {
                for (int slot = 0; slot < source.size(); slot++) {
                    ItemStack stack = source.getItem(slot);
                    if (!stack.m_41619_() && filter.test(stack)) {
                        entries.add(new Entry(source.sourceId(), source.label(), "inventory".equals(source.sourceId()),
                                slot, stack.m_41777_()));
                    }
                }
            }
        }
        ENTRIES.put(filterId, List.copyOf(entries));
    }

    public static List<Entry> getEntries(String filterId) {
        return ENTRIES.getOrDefault(filterId, List.of());
    }
}
