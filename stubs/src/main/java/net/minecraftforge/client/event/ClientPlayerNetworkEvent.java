// Stand-in for Minecraft: net.minecraftforge.client.event.ClientPlayerNetworkEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
}
