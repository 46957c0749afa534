// Stand-in for Minecraft: net.minecraftforge.event.TickEvent, only the members this mod calls.
package net.minecraftforge.event;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
}
