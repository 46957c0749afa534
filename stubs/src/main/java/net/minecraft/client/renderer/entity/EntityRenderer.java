// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.EntityRenderer, only the members this mod calls.
package net.minecraft.client.renderer.entity;

public abstract class EntityRenderer<T extends net.minecraft.world.entity.Entity> {
}
