// Stand-in for Minecraft: net.minecraftforge.common.capabilities.CapabilityToken, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public abstract class CapabilityToken<T> {
}
