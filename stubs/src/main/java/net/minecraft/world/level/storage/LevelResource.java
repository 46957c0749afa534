// Stand-in for Minecraft: net.minecraft.world.level.storage.LevelResource, only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
