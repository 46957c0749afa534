// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BlockEntity, only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos f_58858_;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos.m_7949_();
    }
}
