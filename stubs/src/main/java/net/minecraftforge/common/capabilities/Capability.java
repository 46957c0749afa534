// Stand-in for Minecraft: net.minecraftforge.common.capabilities.Capability, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
