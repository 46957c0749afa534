// Stand-in for Minecraft: net.minecraft.core.registries.BuiltInRegistries, only the members this mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
