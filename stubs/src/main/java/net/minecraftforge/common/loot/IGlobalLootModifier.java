// Stand-in for Minecraft: net.minecraftforge.common.loot.IGlobalLootModifier, only the members this mod calls.
package net.minecraftforge.common.loot;

public interface IGlobalLootModifier {
}
