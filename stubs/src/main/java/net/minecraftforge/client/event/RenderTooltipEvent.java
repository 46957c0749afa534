// Stand-in for Minecraft: net.minecraftforge.client.event.RenderTooltipEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderTooltipEvent extends net.minecraftforge.eventbus.api.Event {
}
