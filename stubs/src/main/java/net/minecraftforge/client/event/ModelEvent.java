// Stand-in for Minecraft: net.minecraftforge.client.event.ModelEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class ModelEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
