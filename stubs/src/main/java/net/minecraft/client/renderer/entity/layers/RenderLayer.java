// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.layers.RenderLayer, only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
