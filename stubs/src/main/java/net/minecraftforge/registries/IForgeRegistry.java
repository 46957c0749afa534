// Stand-in for Minecraft: net.minecraftforge.registries.IForgeRegistry, only the members this mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V> {
}
