// Stand-in for Minecraft (client): net.minecraft.client.player.Input, only the members this mod calls.
package net.minecraft.client.player;

public class Input {
}
