// Stand-in for Minecraft: net.minecraftforge.common.util.LazyOptional, only the members this mod calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
