// Stand-in for Minecraft: net.minecraft.world.level.storage.loot.LootParams, only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** The level and the named values a loot roll is made with (origin, entity, damage source...). */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public ServerLevel m_287258_() { return level; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T m_287159_(LootContextParam<T> param) { return (T) params.get(param); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder m_287286_(LootContextParam<T> param, T value) { params.put(param, value); return this; }

        public LootParams create() { return new LootParams(level, params); }
    }
}
