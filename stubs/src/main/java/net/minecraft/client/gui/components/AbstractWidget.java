// Stand-in for Minecraft (client): net.minecraft.client.gui.components.AbstractWidget, only the members this mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
}
