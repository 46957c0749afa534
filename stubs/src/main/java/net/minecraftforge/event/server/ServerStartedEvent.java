// Stand-in for Minecraft: net.minecraftforge.event.server.ServerStartedEvent, only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent extends net.minecraftforge.eventbus.api.Event {
}
