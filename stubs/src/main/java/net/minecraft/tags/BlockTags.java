// Stand-in for Minecraft: net.minecraft.tags.BlockTags, only the members this mod calls.
package net.minecraft.tags;

public class BlockTags {
}
