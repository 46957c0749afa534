// Stand-in for Minecraft: net.minecraft.world.phys.BlockHitResult, only the members this mod calls.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {
}
