// Stand-in for Minecraft: net.minecraftforge.event.entity.EntityJoinLevelEvent, only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends net.minecraftforge.event.entity.EntityEvent {
}
