// Stand-in for Minecraft (client): net.minecraft.client.renderer.LevelRenderer, only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** getLightColor: the flat world is open sky above the ground (y >= 0) and has no block light. */
    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(0, pos.m_123342_() >= 0 ? 15 : 0);
    }
}
