// Stand-in for Minecraft (client): net.minecraft.client.particle.ParticleProvider, only the members this mod calls.
package net.minecraft.client.particle;

public interface ParticleProvider<T extends net.minecraft.core.particles.ParticleOptions> {
}
