// Stand-in for Minecraft: net.minecraftforge.network.NetworkRegistry, only the members this mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
