// Stand-in for Minecraft (client): net.minecraft.client.gui.screens.MenuScreens, only the members this mod calls.
package net.minecraft.client.gui.screens;

public class MenuScreens {
}
