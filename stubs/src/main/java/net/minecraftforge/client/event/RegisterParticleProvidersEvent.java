// Stand-in for Minecraft: net.minecraftforge.client.event.RegisterParticleProvidersEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterParticleProvidersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
