// Stand-in for Minecraft: net.minecraft.core.Direction, only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    ;
}
