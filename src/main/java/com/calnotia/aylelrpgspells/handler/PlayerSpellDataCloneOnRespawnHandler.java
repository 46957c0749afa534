/*
 * Copies spell data and equipped spells from the old player entity onto the new one when Forge
 * clones a player. Each capability is saved to NBT from the original and loaded into the matching
 * capability on the new entity. Only when the clone follows a death are cooldowns cleared and
 * starting charges re-applied for every learned spell. The original's capabilities are revived
 * before any reads and invalidated after all copying.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.capability.PlayerEquippedCapability;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Transfers spell data and equipped spells from the original
 * player to the cloned player on death/respawn.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class PlayerSpellDataCloneOnRespawnHandler {

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The original entity's capabilities are invalidated when it is removed, so they are
        // revived first; without this the lookups below may find no capability and the new player
        // would keep default data.
        event.getOriginal().reviveCaps();

        // Transfer spell data
        event.getOriginal().getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent((PlayerSpellData oldSpellData) -> {
            // Saving to NBT and loading it gives the new entity's own object the same state
            // instead of handing over the old object.
            CompoundTag nbt = oldSpellData.save();
            event.getEntity().getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent((PlayerSpellData newSpellData) -> {
                newSpellData.load(nbt);
                // Clear spell cooldowns on respawn so spells are immediately usable
                if (event.isWasDeath()) {
                    // Clones that are not deaths keep their cooldowns as copied.
                    newSpellData.clearCooldowns();
                }
            });
        });

        // On respawn, restore starting charge counts for all learned spells.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer newPlayer) {
            // Runs after the copy above, so the learned list is the one just loaded; ids the
            // registry does not resolve (null) are skipped.
            newPlayer.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(spellData -> {
                for (String spellId : spellData.getLearnedSpells()) {
                    ISpellDefinition spell = SpellRegistry.get(spellId);
                    if (spell != null) {
                        SpellCastManager.setStartingCharges(newPlayer, spell);
                    }
                }
            });
        }

        // Transfer equipped spells
        event.getOriginal().getCapability(PlayerEquippedCapability.EQUIPPED_DATA).ifPresent((EquippedSpellsData oldEquipped) -> {
            CompoundTag nbt = oldEquipped.save();
            event.getEntity().getCapability(PlayerEquippedCapability.EQUIPPED_DATA).ifPresent(newEquipped -> {
                newEquipped.load(nbt);
            });
        });

        // Drops the capabilities revived at the start once every copy has been made.
        event.getOriginal().invalidateCaps();
    }
}
