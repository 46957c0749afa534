// Stand-in for Minecraft: net.minecraft.tags.DamageTypeTags, only the members this mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
