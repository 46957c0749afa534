// Stand-in for Minecraft: net.minecraft.world.inventory.MenuType, only the members this mod calls.
package net.minecraft.world.inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
