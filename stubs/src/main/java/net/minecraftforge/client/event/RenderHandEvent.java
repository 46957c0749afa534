// Stand-in for Minecraft: net.minecraftforge.client.event.RenderHandEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderHandEvent extends net.minecraftforge.eventbus.api.Event {
}
