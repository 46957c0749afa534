// Stand-in for Minecraft: net.minecraftforge.event.server.ServerStoppedEvent, only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends net.minecraftforge.eventbus.api.Event {
}
