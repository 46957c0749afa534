// Stand-in for Minecraft: net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
