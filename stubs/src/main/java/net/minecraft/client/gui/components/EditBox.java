// Stand-in for Minecraft (client): net.minecraft.client.gui.components.EditBox, only the members this mod calls.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
