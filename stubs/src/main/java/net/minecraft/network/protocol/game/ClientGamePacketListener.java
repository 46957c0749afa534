// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientGamePacketListener, only the members this mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
