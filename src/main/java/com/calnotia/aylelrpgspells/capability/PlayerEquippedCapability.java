/*
 * Capability holding the spells a player has put on the bar (EquippedSpellsData). Each instance is
 * the provider attached to one player by CapabilityEventHandler; it owns its own EquippedSpellsData
 * and serialises it through the data's own save and load.
 */
package com.calnotia.aylelrpgspells.capability;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.data.EquippedSpellsData;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

public class PlayerEquippedCapability implements ICapabilitySerializable<CompoundTag> {

    public static final Capability<EquippedSpellsData> EQUIPPED_DATA =
            CapabilityManager.get(new CapabilityToken<>() {});

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath(CalnotiaRPGSpells.MOD_ID, "equipped_spells");

    private final EquippedSpellsData data = new EquippedSpellsData();
    private final LazyOptional<EquippedSpellsData> optional = LazyOptional.of(() -> data);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return EQUIPPED_DATA.orEmpty(cap, optional);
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
