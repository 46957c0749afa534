// Stand-in for Minecraft: net.minecraft.world.level.block.ChestBlock, only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> f_51478_ = EnumProperty.m_61587_("facing", Direction.class);
    public static final EnumProperty<ChestType> f_51479_ = EnumProperty.m_61587_("type", ChestType.class);

    public ChestBlock() { super(false, true, RenderShape.ENTITYBLOCK_ANIMATED, SoundType.f_56736_, 2.5F, Set.of()); }

    @Override protected Map<Property<?>, Comparable<?>> defaultValues() {
        return Map.of(f_51478_, Direction.NORTH, f_51479_, ChestType.SINGLE);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    /** Side where the other half of a double chest sits. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(f_51478_);
        Direction[] ring = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int i = java.util.Arrays.asList(ring).indexOf(facing);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? ring[(i + 1) % 4] : ring[(i + 3) % 4];
    }

    /** The chest's inventory (the flat world only has single chests). */
    public static Container m_51511_(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // Ignores ignoreBlocked and the block argument; the game returns null for a chest blocked
        // by a solid block or a sitting cat above it unless ignoreBlocked is set, and joins double
        // chests.
        return level.m_7702_(pos) instanceof ChestBlockEntity chest ? chest : null;
    }
}
