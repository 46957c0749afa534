// Stand-in for Minecraft: net.minecraft.world.level.block.state.BlockState, only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
