// Stand-in for Minecraft: net.minecraftforge.network.PacketDistributor, only the members this mod calls.
package net.minecraftforge.network;

public class PacketDistributor {
}
