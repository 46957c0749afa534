// Stand-in for Minecraft (client): net.minecraft.client.particle.ParticleRenderType, only the members this mod calls.
package net.minecraft.client.particle;

/** How a particle sheet is drawn; only its name matters here. */
public interface ParticleRenderType {
    /** PARTICLE_SHEET_TRANSLUCENT */
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_TRANSLUCENT";
        }
    };
}
