// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.PlayerInfo, only the members this mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
