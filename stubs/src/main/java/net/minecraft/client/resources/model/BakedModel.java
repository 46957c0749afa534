// Stand-in for Minecraft (client): net.minecraft.client.resources.model.BakedModel, only the members this mod calls.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;

/** A baked model; as it has no geometry here, the display transform changes nothing. */
public interface BakedModel {
    /** Forge: applyTransform */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        return this;
    }
}
