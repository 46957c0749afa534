// Stand-in for Minecraft: net.minecraft.core.particles.ParticleOptions, only the members this mod calls.
package net.minecraft.core.particles;

/** What a particle call spawns; particles are not drawn here. */
public interface ParticleOptions {
}
