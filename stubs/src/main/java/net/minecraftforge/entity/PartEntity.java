// Stand-in for Minecraft: net.minecraftforge.entity.PartEntity, only the members this mod calls.
package net.minecraftforge.entity;

public abstract class PartEntity<T extends net.minecraft.world.entity.Entity> extends net.minecraft.world.entity.Entity {
}
