/*
 * Computes the route of a Musical Tunnel without changing any blocks. find first checks the
 * dimension and ray-casts from the player's eye to an aimed block face. It then walks from that
 * block in the opposite direction, skipping solid, breakable, unprotected blocks until a free cell
 * yields a standing spot through standingCell. The outcome is a Result that holds either a Path or
 * a failure key; each Path derives its exit, entrance and ring points from the stored cells and
 * directions.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.spell.builtin.MusicalTunnelSpellDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the route of a Musical Tunnel: the player aims at a block face, and the
 * finder walks straight through the wall, in the direction opposite that face, until
 * it reaches a free cell where the player can stand. The walk fails on blocked
 * dimensions, unloaded or out-of-world cells, unbreakable or protected blocks, and
 * walls thicker than the spell's maximum.
 */
public final class MusicalTunnelPathFinder {

    /** How many blocks a horizontal exit may drop to find a floor. */
    private static final int MAX_EXIT_DROP = 3;

    /**
     * A validated tunnel.
     *
     * @param entranceZone the zone in front of the aimed face
     * @param entranceCenter a point on the aimed face
     * @param entranceFace the face the player aimed at
     * @param exit the feet cell of the exit
     * @param direction the tunneling direction into the block face
     * @param length how many blocks the walk ran before finding the exit
     * @param entranceStand safe ground in front of the entrance for the player's feet, or null
     */
    public record Path(AABB entranceZone, Vec3 entranceCenter, Direction entranceFace,
            BlockPos exit, Direction direction, int length, BlockPos entranceStand) {

        /** The bottom center of the exit cell. */
        public Vec3 exitFeet() {
            // Bottom center of the exit cell: x and z plus 0.5, y unchanged.
            return new Vec3(exit.m_123341_() + 0.5, exit.m_123342_(), exit.m_123343_() + 0.5);
        }

        /** Safe ground beside the entrance for the player's feet, or null if none was found. */
        public Vec3 entranceFeet() {
            return entranceStand == null ? null
                    : new Vec3(entranceStand.m_123341_() + 0.5, entranceStand.m_123342_(),
                            entranceStand.m_123343_() + 0.5);
        }

        /** The detection zone over both exit cells. */
        public AABB exitZone() {
            // Covers the exit cell and the cell above it, shrunk by 0.1 on each side in x and z,
            // giving a box 0.8 wide and 2 tall.
            return new AABB(exit).m_82367_(new AABB(exit.m_7494_())).m_165897_(0.1, 0.0, 0.1);
        }

        /** Where the exit ring is drawn. */
        public Vec3 exitRingCenter() {
            // For a horizontal direction such as EAST (step x = 1), the ring center is the exit
            // feet plus (-0.48, 1.0, 0).
            if (direction.m_122434_().m_122479_()) {
                // Horizontal exits: one block up, pulled back slightly toward the tunnel.
                return exitFeet().m_82520_(-direction.m_122429_() * 0.48, 1.0, -direction.m_122431_() * 0.48);
            }
            // Vertical exits: just above the feet going up, near the top of the cell pair going down.
            return direction == Direction.UP
                    ? exitFeet().m_82520_(0.0, 0.02, 0.0)
                    : exitFeet().m_82520_(0.0, 1.98, 0.0);
        }
    }

    /**
     * As built in find, exactly one of path and failure is non-null.
     */
    public record Result(Path path, String failure) {
        static Result fail(String reason) {
            return new Result(null, reason);
        }
    }

    /**
     * Walks from the aimed block through the wall, one block per step, and returns the
     * first free cell (past the aimed block) that has a safe standing spot.
     */
    public static Result find(ServerPlayer player, MusicalTunnelSpellDefinition spell) {
        ServerLevel level = player.m_284548_();
        // The dimension's id string, compared without case against each blocked entry.
        String dimension = level.m_46472_().m_135782_().toString();
        for (String blocked : spell.getBlockedDimensions()) {
            if (blocked.equalsIgnoreCase(dimension)) {
                return Result.fail("blocked_dimension");
            }
        }

        Vec3 eye = player.m_146892_();
        // The ray runs from the eye along the view vector for the aim range. It ignores fluids, so
        // aiming through water hits the block behind it.
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(spell.getAimRange()));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return Result.fail("no_surface");
        }

        // The tunnel runs into the wall, opposite the face that was hit.
        Direction face = hit.m_82434_();
        // Hitting a block's EAST face gives a walk toward WEST, which decreases x by one per step.
        Direction dir = face.m_122424_();
        BlockPos start = hit.m_82425_();
        int max = spell.getMaxBlocks();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // i = 0 is the aimed block itself. The loop is inclusive, so up to max + 1 cells are
        // inspected.
        for (int i = 0; i <= max; i++) {
            p.m_122178_(start.m_123341_() + dir.m_122429_() * i, start.m_123342_() + dir.m_122430_() * i,
                    start.m_123343_() + dir.m_122431_() * i);
            // A cell outside the build height ends the walk with no exit, even if more steps
            // remain.
            if (level.m_151570_(p)) {
                return Result.fail("no_exit");
            }
            if (!level.m_46749_(p)) {
                return Result.fail("unloaded");
            }
            BlockState state = level.m_8055_(p);
            if (!isPassable(level, p, state)) {
                // Fluid without a collision shape is walked through unchecked.
                if (!state.m_60819_().m_76178_() && state.m_60812_(level, p).m_83281_()) {
                    continue;
                }
                if (state.m_60800_(level, p) < 0.0F) {
                    return Result.fail("unbreakable");
                }
                // p is mutable, so an immutable copy is passed to the protection check.
                if (LevelingBridge.isBlockProtected(level, p.m_7949_())) {
                    return Result.fail("protected");
                }
                // A breakable, unprotected solid block is part of the wall, and the walk continues
                // past it.
                continue;
            }
            // The aimed block is never an exit, even if it is passable.
            if (i > 0) {
                // A free cell with no valid standing spot does not end the walk; later cells are
                // still tried.
                BlockPos standing = standingCell(level, p.m_7949_(), dir.m_122434_().m_122479_());
                if (standing != null) {
                    // length is i, the number of steps from the aimed block to the free cell that
                    // produced the exit.
                    return new Result(new Path(entranceZone(start, face), entranceCenter(hit, start, face),
                            face, standing, dir, i, entranceStand(level, start, face)), null);
                }
            }
        }

        // No exit was found within max + 1 cells.
        return Result.fail("too_long");
    }

    /** True where the block has no collision shape and holds no fluid. */
    private static boolean isPassable(ServerLevel level, BlockPos pos, BlockState state) {
        // Both the collision shape and the fluid state must be empty.
        return state.m_60812_(level, pos).m_83281_() && state.m_60819_().m_76178_();
    }

    /** A loaded, in-world, passable cell that is none of the refused harmful blocks. */
    private static boolean isSafeAir(ServerLevel level, BlockPos pos) {
        if (level.m_151570_(pos) || !level.m_46749_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (!isPassable(level, pos, state)) {
            return false;
        }
        // Passable cells matching any of these tags or blocks are still refused as standing space.
        return !state.m_204336_(BlockTags.f_13076_)
                && !state.m_204336_(BlockTags.f_13075_)
                && !state.m_60713_(Blocks.f_50033_)
                && !state.m_60713_(Blocks.f_50685_)
                && !state.m_60713_(Blocks.f_50070_)
                && !state.m_60713_(Blocks.f_152499_);
    }

    /** A loaded, in-world block with a sturdy top face, no fluid, and none of the refused blocks. */
    private static boolean isSafeFloor(ServerLevel level, BlockPos pos) {
        if (level.m_151570_(pos) || !level.m_46749_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        // The block must have a sturdy top face; it must also hold no fluid and not be one of the
        // listed blocks or tag members.
        if (!state.m_60783_(level, pos, Direction.UP)) {
            return false;
        }
        return !state.m_60713_(Blocks.f_50450_)
                && !state.m_204336_(BlockTags.f_13087_)
                && !state.m_60713_(Blocks.f_50128_)
                && !state.m_60713_(Blocks.f_152588_)
                && state.m_60819_().m_76178_();
    }

    /**
     * Turns a free cell into a standing cell: horizontal exits drop a few blocks
     * through safe air toward a floor; the result needs two safe cells inside the
     * world border, and a vertical exit must not hang over safe air.
     */
    private static BlockPos standingCell(ServerLevel level, BlockPos free, boolean horizontal) {
        BlockPos feet = free;
        if (horizontal) {
            int drop = 0;
            // Moves down while the cell below is safe air and not a floor, at most 3 times.
            // Exiting over a one-block drop lands the feet on the floor; deeper drops stop after
            // 3.
            while (drop < MAX_EXIT_DROP && isSafeAir(level, feet.m_7495_()) && !isSafeFloor(level, feet.m_7495_())) {
                feet = feet.m_7495_();
                drop++;
            }
        }
        // Both the feet cell and the head cell must be safe air.
        if (!isSafeAir(level, feet) || !isSafeAir(level, feet.m_7494_())) {
            return null;
        }
        if (!level.m_6857_().m_61937_(feet)) {
            return null;
        }
        // A vertical exit needs something that is not safe air under the feet.
        if (!horizontal && isSafeAir(level, feet.m_7495_())) {
            return null;
        }
        return feet;
    }

    /**
     * The two-cell zone in front of the aimed face: centered on the face cell for a
     * side face, above it for a top face, below it for a bottom face.
     */
    private static AABB entranceZone(BlockPos block, Direction face) {
        // The cell directly in front of the aimed face.
        BlockPos cell = block.m_121945_(face);
        AABB box;
        if (face.m_122434_().m_122479_()) {
            // For a side face, the box spans from the cell below the face cell to the one above
            // it, which is three blocks tall.
            box = new AABB(cell.m_7495_()).m_82367_(new AABB(cell.m_7494_()));
        } else if (face == Direction.UP) {
            box = new AABB(cell).m_82367_(new AABB(cell.m_7494_()));
        } else {
            box = new AABB(cell.m_7495_()).m_82367_(new AABB(cell));
        }
        // For a face on the X axis, the box shrinks by 0.15 per side in x (0.7 thick) and by 0.1
        // in z (0.8 wide); Z-axis faces are the reverse. Vertical faces shrink 0.1 in both.
        return face.m_122434_().m_122479_()
                ? box.m_165897_(face.m_122434_() == Direction.Axis.X ? 0.15 : 0.1, 0.0,
                        face.m_122434_() == Direction.Axis.Z ? 0.15 : 0.1)
                : box.m_165897_(0.1, 0.0, 0.1);
    }

    /**
     * A safe two-block standing column in front of the aimed face, scanning down up
     * to four blocks. Null when the face cell itself is blocked below the first step,
     * or nothing safe is found.
     */
    private static BlockPos entranceStand(ServerLevel level, BlockPos block, Direction face) {
        BlockPos cell = block.m_121945_(face);
        // Checks the face cell and up to four cells below it, from top to bottom.
        for (int drop = 0; drop <= 4; drop++) {
            BlockPos feet = cell.m_6625_(drop);
            if (!isSafeAir(level, feet)) {
                // A blocked face cell is tolerated and the scan goes on below it. Any blocked cell
                // further down ends the search with null.
                if (drop > 0) {
                    return null;
                }
            } else if (isSafeAir(level, feet.m_7494_()) && isSafeFloor(level, feet.m_7495_())
                    && level.m_6857_().m_61937_(feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * A point just outside the aimed face; side faces use the hit's height instead of
     * the block's center.
     */
    private static Vec3 entranceCenter(BlockHitResult hit, BlockPos block, Direction face) {
        Vec3 center = Vec3.m_82512_(block);
        // Offsets 0.51 along the face normal from the block center, which places the point 0.01
        // outside the face.
        Vec3 onFace = center.m_82520_(face.m_122429_() * 0.51, face.m_122430_() * 0.51, face.m_122431_() * 0.51);
        return face.m_122434_().m_122479_()
                ? new Vec3(onFace.f_82479_, hit.m_82450_().f_82480_, onFace.f_82481_)
                : onFace;
    }

    private MusicalTunnelPathFinder() {
    }
}
