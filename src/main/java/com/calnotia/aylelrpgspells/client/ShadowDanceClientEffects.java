/*
 * Runs after the GUI is drawn, while mc.f_91074_ is set, the options check passes and it has the
 * SHADOW_DANCE_FORM effect. It first tints the whole screen with translucent black, then adds
 * twelve black rings along the edges, fading inward.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.effect.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShadowDanceClientEffects {
    private static final int STEPS = 12;

    private ShadowDanceClientEffects() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        if (!mc.f_91074_.m_21023_((MobEffect) ModMobEffects.SHADOW_DANCE_FORM.get())) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        g.m_280509_(0, 0, w, h, 0x38000000);
        // Depth is a quarter of the shorter side but at least 8, cut into 12 bands of at least 1.
        // At 480 by 270 the depth is 67 and each band is 5, so the rings cover 60 pixels.
        int depth = Math.max(8, Math.min(w, h) / 4);
        int band = Math.max(1, depth / STEPS);
        for (int i = 0; i < STEPS; i++) {
            int alpha = (int) (200 * (1.0f - i / (float) STEPS));
            int color = alpha << 24;
            int in = i * band;
            g.m_280509_(in, in, w - in, in + band, color);
            g.m_280509_(in, h - in - band, w - in, h - in, color);
            // The side strips start and end one band inside the top and bottom strips, so no
            // corner is drawn twice with doubled alpha.
            g.m_280509_(in, in + band, in + band, h - in - band, color);
            g.m_280509_(w - in - band, in + band, w - in, h - in - band, color);
        }
    }
}
