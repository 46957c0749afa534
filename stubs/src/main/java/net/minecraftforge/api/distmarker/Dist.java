// Stand-in for Minecraft: net.minecraftforge.api.distmarker.Dist, only the members this mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    ;
}
