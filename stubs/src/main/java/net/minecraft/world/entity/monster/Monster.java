// Stand-in for Minecraft: net.minecraft.world.entity.monster.Monster, only the members this mod calls.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
}
