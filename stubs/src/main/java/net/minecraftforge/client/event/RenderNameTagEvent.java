// Stand-in for Minecraft: net.minecraftforge.client.event.RenderNameTagEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
}
