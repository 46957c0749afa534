// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingAttackEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
