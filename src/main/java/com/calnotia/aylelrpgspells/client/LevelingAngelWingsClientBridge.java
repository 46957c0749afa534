/*
 * Forwards wing drawing to CalnotiaRPGLeveling's client API when that mod is loaded. The first time
 * the call throws, it turns itself off for the rest of the session.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgleveling.api.client.AngelWingsClientRenderAPI;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client call site into CalnotiaRPGLeveling's angel wings renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class LevelingAngelWingsClientBridge {
    private LevelingAngelWingsClientBridge() {}

    /**
     * Static, set only in the catch below, and never reset.
     */
    private static boolean broken;

    /**
     * Safe to call every frame - does nothing when Leveling is absent or the
     * wings are closed, and stops calling for good once the API call throws
     * (e.g. a Leveling jar without this API).
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers,
                            float open, float seconds, int style) {
        if (broken || open <= 0f || !LevelingBridge.isLoaded()) return;
        try {
            // Catching Throwable also covers linkage errors, which are raised when the API class
            // or method is missing.
            AngelWingsClientRenderAPI.drawWingsInModelSpace(pose, buffers, open, seconds, style);
        } catch (Throwable mismatch) {
            broken = true;
        }
    }
}
