// Stand-in for Minecraft: net.minecraftforge.common.capabilities.CapabilityManager, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityManager {
}
