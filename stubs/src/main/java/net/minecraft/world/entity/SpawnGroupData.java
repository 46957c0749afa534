// Stand-in for Minecraft: net.minecraft.world.entity.SpawnGroupData, only the members this mod calls.
package net.minecraft.world.entity;

/** Data shared by the mobs of one spawn group (a marker). */
public interface SpawnGroupData {
}
