// Stand-in for Minecraft (client): net.minecraft.client.particle.ParticleRenderType, only the members this mod calls.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
