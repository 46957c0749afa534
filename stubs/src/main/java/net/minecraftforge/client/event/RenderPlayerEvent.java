// Stand-in for Minecraft: net.minecraftforge.client.event.RenderPlayerEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderPlayerEvent extends net.minecraftforge.eventbus.api.Event {
}
