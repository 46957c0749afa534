// Stand-in for Minecraft: net.minecraft.world.level.block.state.BlockState, only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its property values; blocks here only ever take their default state. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_204336_(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean m_60795_() { return block.isAir(); }
    public RenderShape m_60799_() { return block.renderShape(); }
    public SoundType m_60827_() { return block.soundType(); }
    public FluidState m_60819_() { return FluidState.EMPTY; }

    /**
     * Collidable blocks give a full cube; the game gives a cactus a narrower box.
     */
    public VoxelShape m_60812_(Level level, BlockPos pos) { return block.hasCollision() ? VoxelShape.BLOCK : VoxelShape.EMPTY; }
    /** Full opaque cube. */
    public boolean m_60804_(Level level, BlockPos pos) { return block.hasCollision() && block.renderShape() == RenderShape.MODEL; }
    /**
     * Any collidable block counts as sturdy on every face, the cactus included, unlike the game.
     */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) { return block.hasCollision(); }
    public float m_60800_(Level level, BlockPos pos) { return block.destroySpeed(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
