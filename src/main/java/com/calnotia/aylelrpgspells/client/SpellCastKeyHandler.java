/*
 * Turns spell-bar key bindings into cast and release packets for the server. Key events send a
 * cast for the first clicked slot, unless the local player is channeling. Each client tick first
 * reports falling holds for spells that ask for release reports, then watches the bind that holds
 * the channeled spell and sends one release packet when it is no longer held. The releaseSent flag
 * and the per-slot HELD_LAST_TICK array carry state from tick to tick.
 */
package com.calnotia.aylelrpgspells.client;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.network.CastSpellPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sends spell casts from the spell-bar key bindings.
 *
 * Jobs:
 *  • On key input, sends a cast for the first spell-bar bind clicked (clicks are
 *    discarded while the local player is channeling).
 *  • Each client tick, reports the release of binds whose spell asks for it, and sends a
 *    RELEASE packet once the local player stops holding the channeled spell's bind.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "aylelrpgspells")
public class SpellCastKeyHandler {

    /**
     * Latch that limits each channel to one release packet; it is reset whenever the local player
     * is not channeling.
     */
    private static boolean releaseSent = false;

    // Previous-tick "held" state of each spell bind, used to detect a falling edge.
    private static final boolean[] HELD_LAST_TICK = new boolean[16];

    /**
     * Handles raw key input; only one cast is sent per event.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();

        // No casts are sent without a local player or while a screen is open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        boolean channeling = ClientPacketHandlers.isLocalChanneling();

        for (int i = 0; i < SpellBarKeyBindings.SPELL_SLOTS.length; i++) {
            // The slots are scanned in order and the first bind reporting a click wins; the return
            // stops later slots from also sending in the same event.
            if (SpellBarKeyBindings.SPELL_SLOTS[i].m_90859_()) {
                if (!channeling) {
                    ModNetwork.CHANNEL.sendToServer(new CastSpellPacket(i));
                    return;
                }
                // While channeling, discard any further queued clicks of this bind.
                while (SpellBarKeyBindings.SPELL_SLOTS[i].m_90859_()) {}
            }
        }
    }
    
 // ============ CLIENT TICK HANDLER — drives the channel RELEASE ============
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Both tick phases fire this handler, so filtering to END runs the logic once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Report spell holds that just fell — before the channel early-outs below.
        trackHeldSpellKeys();

        // Not channeling → keep the release latch clear so the next channel arms fresh.
        if (!ClientPacketHandlers.isLocalChanneling()) { releaseSent = false; return; }
        // The release for this channel has already been sent, so nothing more is sent until
        // channeling ends.
        if (releaseSent) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Find which bind is channeled: the slot holding the channeled spell.
        String spellId = ClientPacketHandlers.getLocalCastSpellId();
        int slot = mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA)
                .map(e -> e.getSlotOf(spellId)).orElse(-1);
        // An out-of-range slot counts as not held, so the release is sent at once.
        boolean held = slot >= 0 && slot < SpellBarKeyBindings.SPELL_SLOTS.length
                && SpellBarKeyBindings.SPELL_SLOTS[slot].m_90857_();
        if (!held) {
            releaseSent = true;
            // A slot of -1 is sent as 0 so the packet always carries a non-negative index.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket(Math.max(0, slot), true));
        }
    }

    // Report spell-bar holds to the server the tick they fall, for any equipped spell whose
    // definition reports key release at its learned level. Only a genuine fall (held last
    // tick → not now) sends, and only while not channeling; inside a screen the bind counts
    // as not held.
    private static void trackHeldSpellKeys() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        final EquippedSpellsData equipped = mc.f_91074_.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).orElse(null);
        final PlayerSpellData spells = mc.f_91074_.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (equipped == null || spells == null) return;
        final boolean channelingLocal = ClientPacketHandlers.isLocalChanneling();
        // Only slots that have both a key binding and a tracking entry are checked, at most 16.
        final int lanes = Math.min(SpellBarKeyBindings.SPELL_SLOTS.length, HELD_LAST_TICK.length);
        for (int i = 0; i < lanes; i++) {
            final String spellId = equipped.getSpellInSlot(i);
            final var spell = spellId != null ? SpellRegistry.get(spellId) : null;
            if (spell == null || !spell.reportsKeyRelease(spells.getLevel(spellId))) {
                // Clearing the state stops a spell swapped into this slot from firing a release
                // based on the previous spell's hold.
                HELD_LAST_TICK[i] = false;
                continue;
            }
            // An open screen counts as not held, so opening one while holding the bind reports a
            // release on that tick.
            final boolean pressed = mc.f_91080_ == null && SpellBarKeyBindings.SPELL_SLOTS[i].m_90857_();
            // While channeling, falls are not reported but the state is still updated below, so no
            // late release is sent once the channel ends.
            if (HELD_LAST_TICK[i] && !pressed && !channelingLocal) {
                // The hold just fell → report the release for this slot.
                ModNetwork.CHANNEL.sendToServer(new CastSpellPacket(i, true));
            }
            HELD_LAST_TICK[i] = pressed;
        }
    }
}
