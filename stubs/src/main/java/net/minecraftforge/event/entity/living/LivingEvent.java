// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
}
