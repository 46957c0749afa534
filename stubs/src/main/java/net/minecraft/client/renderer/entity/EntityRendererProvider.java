// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.EntityRendererProvider, only the members this mod calls.
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
}
