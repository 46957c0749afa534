// Stand-in for Minecraft: net.minecraft.core.registries.BuiltInRegistries, only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** The game's registries, read through the Forge ones that hold the same values. */
public class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>() {
        @Override public Block m_7745_(ResourceLocation id) { return id == null ? null : ForgeRegistries.BLOCKS.getValue(id); }
        @Override public ResourceLocation m_7981_(Block value) { return ForgeRegistries.BLOCKS.getKey(value); }
    };
}
