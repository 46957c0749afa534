// Stand-in for Minecraft: net.minecraft.world.entity.AgeableMob, only the members this mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
}
