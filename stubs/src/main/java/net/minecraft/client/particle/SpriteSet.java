// Stand-in for Minecraft (client): net.minecraft.client.particle.SpriteSet, only the members this mod calls.
package net.minecraft.client.particle;

public interface SpriteSet {
}
