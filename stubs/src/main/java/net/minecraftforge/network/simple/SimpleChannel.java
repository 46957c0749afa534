// Stand-in for Minecraft: net.minecraftforge.network.simple.SimpleChannel, only the members this mod calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
