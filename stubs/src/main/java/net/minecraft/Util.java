// Stand-in for Minecraft: net.minecraft.Util, only the members this mod calls.
package net.minecraft;

public class Util {
}
