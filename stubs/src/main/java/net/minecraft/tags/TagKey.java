// Stand-in for Minecraft: net.minecraft.tags.TagKey, only the members this mod calls.
package net.minecraft.tags;

public class TagKey<T> {
}
