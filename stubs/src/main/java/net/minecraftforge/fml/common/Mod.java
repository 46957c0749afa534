// Stand-in for Minecraft: net.minecraftforge.fml.common.Mod, only the members this mod calls.
package net.minecraftforge.fml.common;

public @interface Mod {
}
