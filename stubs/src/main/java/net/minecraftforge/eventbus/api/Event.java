// Stand-in for Minecraft: net.minecraftforge.eventbus.api.Event, only the members this mod calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
