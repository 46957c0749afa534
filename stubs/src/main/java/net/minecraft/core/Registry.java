// Stand-in for Minecraft: net.minecraft.core.Registry, only the members this mod calls.
package net.minecraft.core;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** get */
    @Nullable T m_7745_(@Nullable ResourceLocation id);

    /** getKey */
    @Nullable ResourceLocation m_7981_(T value);
}
