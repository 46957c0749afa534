// Stand-in for Minecraft: net.minecraft.world.item.CreativeModeTab, only the members this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
