// Stand-in for Minecraft: net.minecraftforge.fml.loading.FMLPaths, only the members this mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
