// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer, only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class PlayerItemInHandLayer<T extends net.minecraft.world.entity.player.Player, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraft.client.renderer.entity.layers.RenderLayer<T, M> {
}
