// Stand-in for Minecraft: net.minecraft.network.Connection, only the members this mod calls.
package net.minecraft.network;

/** One player's link to the in-process client; the loopback channel tells connections apart by identity. */
public class Connection {
}
