// Stand-in for Minecraft: net.minecraftforge.eventbus.api.Cancelable, only the members this mod calls.
package net.minecraftforge.eventbus.api;

public @interface Cancelable {
}
