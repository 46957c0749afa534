// Stand-in for Forge: net.minecraftforge.common.loot.IGlobalLootModifier, only the members this mod calls.
package net.minecraftforge.common.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** A modifier's "conditions" array. The stand-in knows the "forge:loot_table_id" condition; another type fails the decoding. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<LootItemCondition[]> parse(DynamicOps<T> ops, T input) {
            List<LootItemCondition> conditions = new ArrayList<>();
            // The input is cast straight to a Gson element, so this stub decodes only from
            // JsonOps, while Forge's codec accepts input from other ops too.
            for (JsonElement element : ((JsonElement) input).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                String type = json.get("condition").getAsString();
                ResourceLocation id = json.has("loot_table_id") ? ResourceLocation.m_135820_(json.get("loot_table_id").getAsString()) : null;
                if (!type.equals("forge:loot_table_id") || id == null) return DataResult.error(() -> "Unknown or invalid condition " + json);
                conditions.add(new LootTableIdCondition(id));
            }
            return DataResult.success(conditions.toArray(new LootItemCondition[0]));
        }
    };

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
