// Stand-in for Minecraft: net.minecraft.world.level.storage.loot.predicates.LootItemCondition, only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
}
