// Stand-in for Minecraft (client): net.minecraft.client.gui.components.events.GuiEventListener, only the members this mod calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
