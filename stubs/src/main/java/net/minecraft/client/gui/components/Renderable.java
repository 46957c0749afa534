// Stand-in for Minecraft (client): net.minecraft.client.gui.components.Renderable, only the members this mod calls.
package net.minecraft.client.gui.components;

public interface Renderable {
}
