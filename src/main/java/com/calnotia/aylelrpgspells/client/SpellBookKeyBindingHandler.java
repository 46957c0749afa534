/*
 * Provides a key binding, C by default, that opens SpellBookScreen, but only while the
 * aylelrpgleveling mod is not loaded: both registration and key handling check ModList for it.
 * Registration runs on the mod bus through the nested class, while key presses reach the outer
 * class on the default Forge bus.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.client.gui.SpellBookScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "aylelrpgspells")
public class SpellBookKeyBindingHandler {

    public static final KeyMapping OPEN_SPELL_BOOK = new KeyMapping(
            "key.aylelrpgspells.spell_book",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.aylelrpgspells"
    );

    /**
     * This is a separate nested subscriber because each annotated class listens on one bus, and
     * key mapping registration happens on the mod bus.
     */
    @Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD, modid = "aylelrpgspells")
    public static class RegisterKeys {
        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            if (!ModList.get().isLoaded("aylelrpgleveling")) {
                event.register(OPEN_SPELL_BOOK);
            }
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // This mirrors the registration check, so a binding that was never registered is never
        // polled.
        if (ModList.get().isLoaded("aylelrpgleveling")) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        if (OPEN_SPELL_BOOK.m_90859_()) {
            mc.m_91152_(new SpellBookScreen());
        }
    }
}
