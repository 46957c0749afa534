// Stand-in for Minecraft: net.minecraft.world.DifficultyInstance, only the members this mod calls.
package net.minecraft.world;

/** Local difficulty handed to Mob.finalizeSpawn; the mod only passes it along. */
public class DifficultyInstance {
}
