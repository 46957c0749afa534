// Stand-in for Minecraft: net.minecraftforge.event.AttachCapabilitiesEvent, only the members this mod calls.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent<T> extends net.minecraftforge.eventbus.api.Event {
}
