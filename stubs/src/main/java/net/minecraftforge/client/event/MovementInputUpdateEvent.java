// Stand-in for Minecraft: net.minecraftforge.client.event.MovementInputUpdateEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent extends net.minecraftforge.eventbus.api.Event {
}
