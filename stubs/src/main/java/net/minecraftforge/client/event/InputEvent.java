// Stand-in for Minecraft: net.minecraftforge.client.event.InputEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
}
