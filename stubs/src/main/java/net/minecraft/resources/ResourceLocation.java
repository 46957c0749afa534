// Stand-in for Minecraft: net.minecraft.resources.ResourceLocation, only the members this mod calls.
package net.minecraft.resources;

public class ResourceLocation {
}
