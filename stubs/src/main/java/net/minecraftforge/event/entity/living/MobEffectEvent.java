// Stand-in for Minecraft: net.minecraftforge.event.entity.living.MobEffectEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
