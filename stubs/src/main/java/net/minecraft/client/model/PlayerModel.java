// Stand-in for Minecraft (client): net.minecraft.client.model.PlayerModel, only the members this mod calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.EntityModel<T> {
}
