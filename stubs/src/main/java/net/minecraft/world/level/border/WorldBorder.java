// Stand-in for Minecraft: net.minecraft.world.level.border.WorldBorder, only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The default border, centred on the origin. */
public class WorldBorder {
    private final double half = 29999984;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
