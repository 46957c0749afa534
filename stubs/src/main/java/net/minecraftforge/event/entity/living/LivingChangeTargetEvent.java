// Stand-in for Minecraft: net.minecraftforge.event.entity.living.LivingChangeTargetEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
