// Stand-in for Minecraft: net.minecraftforge.common.capabilities.ICapabilityProvider, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProvider {
}
