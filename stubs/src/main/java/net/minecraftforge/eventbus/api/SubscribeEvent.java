// Stand-in for Minecraft: net.minecraftforge.eventbus.api.SubscribeEvent, only the members this mod calls.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
