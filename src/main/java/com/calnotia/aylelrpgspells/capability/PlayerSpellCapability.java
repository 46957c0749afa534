/*
 * Capability holding a player's learned spells (PlayerSpellData). Each instance is the provider
 * attached to one player by CapabilityEventHandler; it owns its own PlayerSpellData and writes it
 * under ForgeCaps/<ID> through the data's own save and load, so SpellRankingData can read the same
 * key straight from playerdata files.
 */
package com.calnotia.aylelrpgspells.capability;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

public class PlayerSpellCapability implements ICapabilitySerializable<CompoundTag> {

    public static final Capability<PlayerSpellData> SPELL_DATA =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath(CalnotiaRPGSpells.MOD_ID, "spell_data");

    private final PlayerSpellData data = new PlayerSpellData();
    private final LazyOptional<PlayerSpellData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return SPELL_DATA.orEmpty(cap, optional);
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        data.load(nbt);
    }
}
