// Stand-in for Minecraft: net.minecraftforge.network.NetworkHooks, only the members this mod calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
