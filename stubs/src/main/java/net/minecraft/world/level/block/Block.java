// Stand-in for Minecraft: net.minecraft.world.level.block.Block, only the members this mod calls.
package net.minecraft.world.level.block;

public class Block implements net.minecraft.world.level.ItemLike {
}
