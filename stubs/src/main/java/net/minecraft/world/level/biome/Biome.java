// Stand-in for Minecraft: net.minecraft.world.level.biome.Biome, only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final Precipitation precipitation;

    public Biome(Precipitation precipitation) { this.precipitation = precipitation; }

    public Precipitation m_264600_(BlockPos pos) { return precipitation; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
