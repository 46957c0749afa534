// Stand-in for Minecraft: net.minecraft.core.particles.BlockParticleOption, only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A block-textured particle (breaking dust, falling dust). */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }
}
