// Stand-in for Minecraft: net.minecraftforge.registries.ForgeRegistries, only the members this mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}
