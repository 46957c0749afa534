// Stand-in for Minecraft: net.minecraft.network.protocol.Packet, only the members this mod calls.
package net.minecraft.network.protocol;

/** A game packet for the listener type T (vanilla packets are not sent in the stand-in). */
public interface Packet<T> {
}
