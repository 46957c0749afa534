// Stand-in for Minecraft: net.minecraft.world.inventory.AbstractContainerMenu, only the members this mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
