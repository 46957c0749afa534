// Stand-in for Minecraft: net.minecraftforge.client.event.RenderGuiOverlayEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent extends net.minecraftforge.eventbus.api.Event {
}
