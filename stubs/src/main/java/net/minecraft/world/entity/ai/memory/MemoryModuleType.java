// Stand-in for Minecraft: net.minecraft.world.entity.ai.memory.MemoryModuleType, only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
}
