// Stand-in for Minecraft: net.minecraftforge.event.entity.player.PlayerInteractEvent, only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
