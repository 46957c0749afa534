// Stand-in for Minecraft: net.minecraftforge.network.NetworkEvent, only the members this mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
}
