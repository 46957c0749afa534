// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingDamageEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
