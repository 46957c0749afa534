/*
 * Lets the client ask the server to put a known spell into an equipped slot, or to clear a slot,
 * by sending the slot and a spell id. On the server, handle checks the request against the spell
 * registry, LevelingBridge and the player's known spells. It then updates EquippedSpellsData,
 * refreshes the Counter Strike dodge bonus and sends the updated equipped set back. A rejected
 * request changes nothing and sends no sync.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.CounterStrikeSpellDefinition;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: request to equip (or unequip) a spell to/from a slot.
 * spellId is empty string to unequip; otherwise it must be a registered spell the player
 * may use and knows.
 */
public class EquipSpellPacket {

    private final int slot;
    private final String spellId;

    public EquipSpellPacket(int slot, String spellId) {
        this.slot = slot;
        // Null becomes the empty string, which handle treats as an unequip, so encode never writes
        // null.
        this.spellId = spellId != null ? spellId : "";
    }

    public static void encode(EquipSpellPacket msg, FriendlyByteBuf buf) {
        // The slot is sent as a plain int and isn't range-checked here; it goes straight to
        // unequipSlot or equipSpell.
        buf.writeInt(msg.slot);
        buf.m_130070_(msg.spellId);
    }

    public static EquipSpellPacket decode(FriendlyByteBuf buf) {
        return new EquipSpellPacket(buf.readInt(), buf.m_130277_());
    }

    public static void handle(EquipSpellPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sender there is no player to update, so the request is dropped.
            if (player == null) return;

            // If the player lacks the equipped-spells capability, ifPresent skips everything,
            // including the dodge refresh and the sync.
            player.getCapability(PlayerEquippedCapability.EQUIPPED_DATA).ifPresent((EquippedSpellsData equipped) -> {
                // Unequipping skips the registry, leveling and known-spell checks.
                if (msg.spellId.isEmpty()) {
                    equipped.unequipSlot(msg.slot);
                } else {
                    ISpellDefinition spell = SpellRegistry.get(msg.spellId);
                    if (spell == null) return;
                    // Reject equipping a spell the leveling mod bars from the player.
                    if (!LevelingBridge.canUseSpell(player, spell)) return;
                    // A player without spell data counts as not knowing the spell, because of
                    // orElse(false).
                    boolean known = player.getCapability(PlayerSpellCapability.SPELL_DATA)
                            .map((PlayerSpellData d) -> d.isKnown(msg.spellId)).orElse(false);
                    if (!known) return;
                    equipped.equipSpell(msg.slot, msg.spellId);
                }
                // Re-derive Counter Strike's dodge bonus after the equipped set changed.
                CounterStrikeSpellDefinition.INSTANCE.refreshDodgeBonus(player);
                // This runs only after an accepted change, so the client receives the full
                // equipped set after every successful request.
                ModNetwork.CHANNEL.sendTo(new SyncEquippedSpellsPacket(equipped),
                        player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
