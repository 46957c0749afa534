// Stand-in for Minecraft: net.minecraft.world.MenuProvider, only the members this mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
