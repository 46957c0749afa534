// Stand-in for Minecraft: net.minecraft.world.level.ItemLike, only the members this mod calls.
package net.minecraft.world.level;

public interface ItemLike {
}
