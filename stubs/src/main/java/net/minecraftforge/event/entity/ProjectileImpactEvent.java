// Stand-in for Minecraft: net.minecraftforge.event.entity.ProjectileImpactEvent, only the members this mod calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends net.minecraftforge.event.entity.EntityEvent {
}
