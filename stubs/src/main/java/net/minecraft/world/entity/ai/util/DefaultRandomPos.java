// Stand-in for Minecraft: net.minecraft.world.entity.ai.util.DefaultRandomPos, only the members this mod calls.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
