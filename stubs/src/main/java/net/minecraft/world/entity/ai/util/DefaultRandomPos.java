// Stand-in for Minecraft: net.minecraft.world.entity.ai.util.DefaultRandomPos, only the members this mod calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** A random spot within the horizontal range around the mob, at its height (the world is flat). */
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontalRange, int verticalRange) {
        RandomSource random = mob.m_217043_();
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            int dz = random.m_188503_(2 * horizontalRange + 1) - horizontalRange;
            if (dx == 0 && dz == 0) continue;
            return new Vec3(Math.floor(mob.m_20185_()) + dx + 0.5, mob.m_20186_(), Math.floor(mob.m_20189_()) + dz + 0.5);
        }
        return null;
    }
}
