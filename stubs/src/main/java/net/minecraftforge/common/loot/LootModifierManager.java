// Stand-in for Forge: net.minecraftforge.common.loot.LootModifierManager, only the members this mod calls.
package net.minecraftforge.common.loot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

/**
 * Loads the global loot modifiers from the data on the class path: every
 * data/forge/loot_modifiers/global_loot_modifiers.json lists ids, each read from data/<ns>/loot_modifiers/<path>.json
 * and decoded by the codec registered under its "type". Loaded once, on first use (after registration).
 */
public final class LootModifierManager {
    private static final ForgeRegistry<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIER_SERIALIZERS =
            ForgeRegistry.forKey(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
    private static List<IGlobalLootModifier> modifiers;

    private LootModifierManager() {
    }

    public static synchronized List<IGlobalLootModifier> getAllLootMods() {
        // The list is built once and cached for the whole process, unlike Forge, which rebuilds it
        // from data packs on each resource reload.
        if (modifiers == null) modifiers = Collections.unmodifiableList(load());
        return modifiers;
    }

    private static List<IGlobalLootModifier> load() {
        ClassLoader cl = LootModifierManager.class.getClassLoader();
        List<String> ids = new ArrayList<>();
        try {
            // The lists come in class loader order rather than data pack order, so which list's
            // "replace" clears the others depends on the class path.
            Enumeration<URL> lists = cl.getResources("data/forge/loot_modifiers/global_loot_modifiers.json");
            while (lists.hasMoreElements()) {
                JsonObject list = read(lists.nextElement());
                if (list.has("replace") && list.get("replace").getAsBoolean()) ids.clear();
                for (JsonElement e : list.getAsJsonArray("entries")) {
                    if (!ids.contains(e.getAsString())) ids.add(e.getAsString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (String id : ids) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            URL url = rl == null ? null : cl.getResource("data/" + rl.m_135827_() + "/loot_modifiers/" + rl.m_135815_() + ".json");
            if (url == null) {
                System.err.println("[LootModifierManager] missing loot modifier " + id);
                continue;
            }
            JsonObject json = read(url);
            ResourceLocation type = ResourceLocation.m_135820_(json.get("type").getAsString());
            Codec<? extends IGlobalLootModifier> codec = type == null ? null : LOOT_MODIFIER_SERIALIZERS.getValue(type);
            if (codec == null) {
                System.err.println("[LootModifierManager] unknown loot modifier type in " + id);
                continue;
            }
            codec.parse(JsonOps.INSTANCE, json).result().ifPresentOrElse(out::add,
                    () -> System.err.println("[LootModifierManager] could not decode loot modifier " + id));
        }
        return out;
    }

    private static JsonObject read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
