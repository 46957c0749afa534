// Stand-in for Minecraft: net.minecraftforge.common.Tags, only the members this mod calls.
package net.minecraftforge.common;

public class Tags {
}
