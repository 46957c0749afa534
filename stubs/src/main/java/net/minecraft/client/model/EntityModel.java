// Stand-in for Minecraft (client): net.minecraft.client.model.EntityModel, only the members this mod calls.
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
