// Stand-in for Minecraft (client): net.minecraft.client.particle.Particle, only the members this mod calls.
package net.minecraft.client.particle;

public abstract class Particle {
}
