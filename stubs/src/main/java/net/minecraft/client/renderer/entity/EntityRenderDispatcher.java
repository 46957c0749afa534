// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.EntityRenderDispatcher, only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
