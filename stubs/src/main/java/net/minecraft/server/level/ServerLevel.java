// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel, only the members this mod calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {
}
