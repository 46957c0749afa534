// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingDeathEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
