// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.ClientLevel, only the members this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
}
