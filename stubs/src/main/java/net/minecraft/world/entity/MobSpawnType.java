// Stand-in for Minecraft: net.minecraft.world.entity.MobSpawnType, only the members this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, COMMAND, SPAWN_EGG, MOB_SUMMONED
}
