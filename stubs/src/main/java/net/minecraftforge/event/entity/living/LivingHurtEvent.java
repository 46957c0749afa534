// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingHurtEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
