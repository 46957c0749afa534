/*
 * Declares seven spell-slot key bindings in one shared category and hands each to Forge when the
 * client registers key mappings. The array is public and static, so other client code can read a
 * binding by its slot index.
 */
package com.calnotia.aylelrpgspells.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Subscribed on the mod bus and on the client only, since RegisterKeyMappingsEvent is fired on the
 * mod bus rather than the default Forge bus.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD, modid = "aylelrpgspells")
public class SpellBarKeyBindings {

    // Slots 6 and 7 default to unbound.
    public static final KeyMapping[] SPELL_SLOTS = {
            new KeyMapping("key.aylelrpgspells.spell_slot_1", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_2", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_3", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_4", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_5", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_6", InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(), "key.categories.aylelrpgspells"),
            new KeyMapping("key.aylelrpgspells.spell_slot_7", InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(), "key.categories.aylelrpgspells")
    };

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Looping over the array means a new slot only needs a new array element to be registered.
        for (KeyMapping key : SPELL_SLOTS) {
            event.register(key);
        }
    }
}
