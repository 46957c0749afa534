// Stand-in for Minecraft (client): net.minecraft.client.player.LocalPlayer, only the members this mod calls.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
}
