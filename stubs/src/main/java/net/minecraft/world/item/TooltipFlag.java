// Stand-in for Minecraft: net.minecraft.world.item.TooltipFlag, only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false;

    boolean m_7050_();
}
