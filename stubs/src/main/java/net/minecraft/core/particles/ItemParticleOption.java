// Stand-in for Minecraft: net.minecraft.core.particles.ItemParticleOption, only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** An item-textured particle; keeps its own copy of the stack, as the game does. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.m_41777_();
    }
}
