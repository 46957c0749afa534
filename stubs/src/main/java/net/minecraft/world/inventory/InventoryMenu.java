// Stand-in for Minecraft: net.minecraft.world.inventory.InventoryMenu, only the members this mod calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
