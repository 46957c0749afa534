// Stand-in for Minecraft: net.minecraft.core.particles.DustParticleOptions, only the members this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle: RGB colour (0-1) and a size clamped to 0.01-4, as in the game. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }
}
