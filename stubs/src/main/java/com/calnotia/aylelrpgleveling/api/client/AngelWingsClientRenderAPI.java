// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.client.AngelWingsClientRenderAPI, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/** Draws the angel wings in the caller's model space; drawing does nothing here but is counted. */
public final class AngelWingsClientRenderAPI {
    private static int drawCalls;

    private AngelWingsClientRenderAPI() {
    }

    public static void drawWingsInModelSpace(PoseStack pose, MultiBufferSource buffers, float open, float seconds,
                                             int style) {
        if (open > 0f) drawCalls++;
    }

    public static int getDrawCalls() {
        return drawCalls;
    }
}
