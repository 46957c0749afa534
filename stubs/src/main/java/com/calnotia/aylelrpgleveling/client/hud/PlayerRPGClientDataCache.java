// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache, only the members this mod calls.
package com.calnotia.aylelrpgleveling.client.hud;

import net.minecraft.world.item.ItemStack;

/** What the client last received about its own player (filled by CalnotiaRPGAPI's sync). */
public final class PlayerRPGClientDataCache {
    private static ItemStack equippedCardStack = ItemStack.f_41583_;

    private PlayerRPGClientDataCache() {
    }

    public static ItemStack getEquippedCardStack() {
        return equippedCardStack;
    }

    public static void setEquippedCardStack(ItemStack stack) {
        equippedCardStack = stack == null ? ItemStack.f_41583_ : stack;
    }
}
