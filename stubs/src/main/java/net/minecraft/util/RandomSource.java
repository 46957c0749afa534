// Stand-in for Minecraft: net.minecraft.util.RandomSource, only the members this mod calls.
package net.minecraft.util;

public interface RandomSource {
}
