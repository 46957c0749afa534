// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BaseContainerBlockEntity, only the members this mod calls.
package net.minecraft.world.level.block.entity;

public abstract class BaseContainerBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.Container {
}
