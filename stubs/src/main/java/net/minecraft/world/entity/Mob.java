// Stand-in for Minecraft: net.minecraft.world.entity.Mob, only the members this mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
}
