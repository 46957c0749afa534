// Stand-in for Minecraft: net.minecraft.world.item.AxeItem, only the members this mod calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}
