// Stand-in for Minecraft: net.minecraft.world.InteractionResultHolder, only the members this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
