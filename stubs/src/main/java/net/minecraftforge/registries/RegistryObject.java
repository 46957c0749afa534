// Stand-in for Minecraft: net.minecraftforge.registries.RegistryObject, only the members this mod calls.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
