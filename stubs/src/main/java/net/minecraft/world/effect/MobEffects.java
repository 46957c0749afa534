// Stand-in for Minecraft: net.minecraft.world.effect.MobEffects, only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
}
