// Stand-in for Minecraft (client): net.minecraft.client.renderer.GameRenderer, only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private final Camera mainCamera = new Camera();

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** Null: no shaders are loaded in the stand-in. */
    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }
}
