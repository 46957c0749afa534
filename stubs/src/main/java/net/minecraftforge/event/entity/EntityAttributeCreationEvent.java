// Stand-in for Minecraft: net.minecraftforge.event.entity.EntityAttributeCreationEvent, only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
