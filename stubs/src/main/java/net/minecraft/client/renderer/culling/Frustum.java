// Stand-in for Minecraft (client): net.minecraft.client.renderer.culling.Frustum, only the members this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
