// Stand-in for Minecraft: net.minecraftforge.fml.ModList, only the members this mod calls.
package net.minecraftforge.fml;

public class ModList {
}
