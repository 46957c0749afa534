// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer, only the members this mod calls.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.player.Player;

/** Draws the held items; drawing does nothing here. */
public class PlayerItemInHandLayer<T extends Player, M extends EntityModel<T>> extends ItemInHandLayer<T, M> {
    public PlayerItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer, itemInHandRenderer);
    }
}
