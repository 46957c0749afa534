// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageSource, only the members this mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
