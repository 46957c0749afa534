// Stand-in for Minecraft: net.minecraftforge.api.distmarker.OnlyIn, only the members this mod calls.
package net.minecraftforge.api.distmarker;

public @interface OnlyIn {
}
