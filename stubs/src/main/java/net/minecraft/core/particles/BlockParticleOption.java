// Stand-in for Minecraft: net.minecraft.core.particles.BlockParticleOption, only the members this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption implements net.minecraft.core.particles.ParticleOptions {
}
