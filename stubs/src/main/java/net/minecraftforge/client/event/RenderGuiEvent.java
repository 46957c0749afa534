// Stand-in for Minecraft: net.minecraftforge.client.event.RenderGuiEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderGuiEvent extends net.minecraftforge.eventbus.api.Event {
}
