// Stand-in for Minecraft: net.minecraft.world.item.ItemStack, only the members this mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
