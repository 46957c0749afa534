// Stand-in for Minecraft (client): net.minecraft.client.model.geom.ModelPart, only the members this mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
