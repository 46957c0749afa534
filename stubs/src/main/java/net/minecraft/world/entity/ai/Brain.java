// Stand-in for Minecraft: net.minecraft.world.entity.ai.Brain, only the members this mod calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Memories of a living entity, by type. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")

    public <U> void m_21936_(MemoryModuleType<U> type) {
        memories.remove(type);
    }
}
