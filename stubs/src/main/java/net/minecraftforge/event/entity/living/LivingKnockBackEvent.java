// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingKnockBackEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
