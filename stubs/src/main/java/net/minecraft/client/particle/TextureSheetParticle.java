// Stand-in for Minecraft (client): net.minecraft.client.particle.TextureSheetParticle, only the members this mod calls.
package net.minecraft.client.particle;

public abstract class TextureSheetParticle extends net.minecraft.client.particle.Particle {
}
