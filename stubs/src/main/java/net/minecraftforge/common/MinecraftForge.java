// Stand-in for Minecraft: net.minecraftforge.common.MinecraftForge, only the members this mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
