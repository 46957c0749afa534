// Stand-in for Minecraft: net.minecraftforge.common.loot.LootModifier, only the members this mod calls.
package net.minecraftforge.common.loot;

public abstract class LootModifier implements net.minecraftforge.common.loot.IGlobalLootModifier {
}
