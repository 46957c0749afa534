// Stand-in for Minecraft: net.minecraftforge.fml.loading.FMLEnvironment, only the members this mod calls.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
