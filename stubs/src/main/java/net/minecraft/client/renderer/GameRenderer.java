// Stand-in for Minecraft (client): net.minecraft.client.renderer.GameRenderer, only the members this mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
