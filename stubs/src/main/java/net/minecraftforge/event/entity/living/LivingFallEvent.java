// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingFallEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
