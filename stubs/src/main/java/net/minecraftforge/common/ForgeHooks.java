// Stand-in for Forge: net.minecraftforge.common.ForgeHooks, only the members this mod calls.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;

public class ForgeHooks {
    /** Called by the host after it rolls a loot table (e.g. a chest): every global loot modifier in turn. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier mod : LootModifierManager.getAllLootMods()) {
            generatedLoot = mod.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
