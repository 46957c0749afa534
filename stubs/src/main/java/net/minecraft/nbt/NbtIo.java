// Stand-in for Minecraft: net.minecraft.nbt.NbtIo, only the members this mod calls.
package net.minecraft.nbt;

public class NbtIo {
}
