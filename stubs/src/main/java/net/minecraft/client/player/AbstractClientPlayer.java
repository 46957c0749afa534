// Stand-in for Minecraft (client): net.minecraft.client.player.AbstractClientPlayer, only the members this mod calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
}
