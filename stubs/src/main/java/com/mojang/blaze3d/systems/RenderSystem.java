// Stand-in for Minecraft (client): com.mojang.blaze3d.systems.RenderSystem, only the members this mod calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

/** No GPU here: render state calls do nothing. */
public class RenderSystem {
    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void setShaderColor(float r, float g, float b, float a) {}
}
