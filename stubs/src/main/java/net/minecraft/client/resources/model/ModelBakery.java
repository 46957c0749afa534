// Stand-in for Minecraft (client): net.minecraft.client.resources.model.ModelBakery, only the members this mod calls.
package net.minecraft.client.resources.model;

public class ModelBakery {
}
