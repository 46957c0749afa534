// Stand-in for Minecraft (client): net.minecraft.client.resources.model.BakedModel, only the members this mod calls.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
