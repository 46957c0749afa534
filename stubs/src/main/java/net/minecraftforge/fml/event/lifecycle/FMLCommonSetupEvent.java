// Stand-in for Minecraft: net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent, only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
