// Stand-in for Minecraft (client): net.minecraft.client.renderer.entity.ItemRenderer, only the members this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
