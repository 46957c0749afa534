// Stand-in for Minecraft: net.minecraft.network.protocol.Packet, only the members this mod calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
