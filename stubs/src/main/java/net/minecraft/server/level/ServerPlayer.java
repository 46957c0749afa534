// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer, only the members this mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
