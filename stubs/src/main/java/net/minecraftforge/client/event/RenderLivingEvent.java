// Stand-in for Minecraft: net.minecraftforge.client.event.RenderLivingEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public abstract class RenderLivingEvent<T extends net.minecraft.world.entity.LivingEntity, M extends net.minecraft.client.model.EntityModel<T>> extends net.minecraftforge.eventbus.api.Event {
}
