// Stand-in for Minecraft: net.minecraftforge.fml.DistExecutor, only the members this mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
