// Stand-in for Minecraft: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
