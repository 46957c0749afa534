// Stand-in for Minecraft (client): net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
}
