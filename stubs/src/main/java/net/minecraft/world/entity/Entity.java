// Stand-in for Minecraft: net.minecraft.world.entity.Entity, only the members this mod calls.
package net.minecraft.world.entity;

public abstract class Entity {
}
