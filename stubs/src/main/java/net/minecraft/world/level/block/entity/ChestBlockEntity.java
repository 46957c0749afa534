// Stand-in for Minecraft: net.minecraft.world.level.block.entity.ChestBlockEntity, only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
}
