// Stand-in for Minecraft: net.minecraftforge.client.event.ScreenEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
}
