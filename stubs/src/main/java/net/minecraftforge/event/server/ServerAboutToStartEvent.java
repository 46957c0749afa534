// Stand-in for Minecraft: net.minecraftforge.event.server.ServerAboutToStartEvent, only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent extends net.minecraftforge.eventbus.api.Event {
}
