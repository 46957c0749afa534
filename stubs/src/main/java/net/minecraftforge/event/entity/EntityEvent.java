// Stand-in for Minecraft: net.minecraftforge.event.entity.EntityEvent, only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
