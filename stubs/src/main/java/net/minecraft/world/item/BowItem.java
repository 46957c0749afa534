// Stand-in for Minecraft: net.minecraft.world.item.BowItem, only the members this mod calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }
}
