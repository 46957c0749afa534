// Stand-in for Minecraft: net.minecraft.nbt.StringTag, only the members this mod calls.
package net.minecraft.nbt;

public class StringTag implements net.minecraft.nbt.Tag {
}
