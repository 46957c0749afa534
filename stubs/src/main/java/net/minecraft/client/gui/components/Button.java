// Stand-in for Minecraft (client): net.minecraft.client.gui.components.Button, only the members this mod calls.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
}
