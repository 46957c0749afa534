// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingEntityUseItemEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
