// Stand-in for Minecraft: net.minecraft.world.level.Level, only the members this mod calls.
package net.minecraft.world.level;

public abstract class Level implements net.minecraft.world.level.LevelAccessor {
}
