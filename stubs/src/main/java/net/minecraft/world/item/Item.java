// Stand-in for Minecraft: net.minecraft.world.item.Item, only the members this mod calls.
package net.minecraft.world.item;

public class Item implements net.minecraft.world.level.ItemLike {
}
