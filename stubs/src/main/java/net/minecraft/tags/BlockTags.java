// Stand-in for Minecraft: net.minecraft.tags.BlockTags, only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13075_ = create("campfires");
    public static final TagKey<Block> f_13076_ = create("fire");
    public static final TagKey<Block> f_13087_ = create("portals");

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
