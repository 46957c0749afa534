// Stand-in for Minecraft (client): net.minecraft.client.gui.screens.Screen, only the members this mod calls.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
