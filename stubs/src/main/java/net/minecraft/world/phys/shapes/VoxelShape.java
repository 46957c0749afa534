// Stand-in for Minecraft: net.minecraft.world.phys.shapes.VoxelShape, only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A shape inside the unit cell: empty, or one box (local coordinates 0..1). */
public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    public VoxelShape(AABB box) { this.box = box; }

    public boolean m_83281_() { return box == null; }

    /** Highest coordinate along an axis; -infinity when empty. */
    public double m_83297_(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.f_82291_; case Y -> box.f_82292_; case Z -> box.f_82293_; };
    }
}
