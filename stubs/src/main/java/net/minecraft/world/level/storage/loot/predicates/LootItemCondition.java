// Stand-in for Minecraft: net.minecraft.world.level.storage.loot.predicates.LootItemCondition, only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
}
