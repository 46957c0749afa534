// Stand-in for Minecraft: net.minecraft.world.effect.MobEffectInstance, only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
