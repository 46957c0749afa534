// Stand-in for Minecraft (client): net.minecraft.client.renderer.ShaderInstance, only the members this mod calls.
package net.minecraft.client.renderer;

/** No shader is ever loaded here. */
public class ShaderInstance {
}
