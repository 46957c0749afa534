// Stand-in for Minecraft: net.minecraft.world.level.block.ChestBlock, only the members this mod calls.
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block {
}
