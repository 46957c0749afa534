// Stand-in for Minecraft: net.minecraft.world.level.storage.loot.LootContext, only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    public LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public RandomSource m_230907_() { return random; }
    /** Forge: the id of the loot table being rolled, set by the roller. */
    public void setQueriedLootTableId(ResourceLocation id) { this.queriedLootTableId = id; }
    @Nullable public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }

    @Nullable public <T> T m_78953_(LootContextParam<T> param) { return params.m_287159_(param); }
}
