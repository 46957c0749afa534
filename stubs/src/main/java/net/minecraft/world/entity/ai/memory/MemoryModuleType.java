// Stand-in for Minecraft: net.minecraft.world.entity.ai.memory.MemoryModuleType, only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<UUID> f_26372_ = new MemoryModuleType<>("angry_at");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
