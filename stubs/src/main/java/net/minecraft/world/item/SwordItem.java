// Stand-in for Minecraft: net.minecraft.world.item.SwordItem, only the members this mod calls.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) { super(properties); }
}
