// Stand-in for Minecraft: net.minecraft.core.particles.SimpleParticleType, only the members this mod calls.
package net.minecraft.core.particles;

/** A particle kind without parameters: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }
}
