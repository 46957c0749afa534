// Stand-in for Forge: net.minecraftforge.fml.event.IModBusEvent, only the members this mod calls.
package net.minecraftforge.fml.event;

/** Marks the events fired on the mod bus. */
public interface IModBusEvent {
}
