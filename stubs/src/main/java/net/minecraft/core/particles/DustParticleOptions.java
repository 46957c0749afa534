// Stand-in for Minecraft: net.minecraft.core.particles.DustParticleOptions, only the members this mod calls.
package net.minecraft.core.particles;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
}
