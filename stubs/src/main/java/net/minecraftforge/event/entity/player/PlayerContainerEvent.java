// Stand-in for Minecraft: net.minecraftforge.event.entity.player.PlayerContainerEvent, only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent extends net.minecraftforge.event.entity.player.PlayerEvent {
}
