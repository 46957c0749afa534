// Stand-in for Minecraft: net.minecraft.world.level.material.FluidState, only the members this mod calls.
package net.minecraft.world.level.material;

/** The flat world holds no fluids: every block's fluid state is the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean m_76178_() { return this == EMPTY; }
}
