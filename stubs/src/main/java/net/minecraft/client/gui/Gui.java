// Stand-in for Minecraft (client): net.minecraft.client.gui.Gui, only the members this mod calls.
package net.minecraft.client.gui;

public class Gui {
}
