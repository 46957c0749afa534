/*
 * Loads the spell drop settings from a JSON file into static state. It builds a default tree,
 * merges missing defaults into the file's content through JsonConfigManager, and writes the file
 * back when it was absent or the merge changed it. It then fills the enabled flag, the per-rarity
 * mob and container rate maps and the item blacklist. The getters read only this static state, so
 * before load() runs they report enabled as true, all rates as 0.0 and nothing blacklisted.
 */
package com.calnotia.aylelrpgspells.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpellDropConfigLoader {

    private static final String FILE_NAME = "spell_drop_rates.json";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_RARITY_RULES = "rarity_drop_rules";
    private static final String KEY_MOB = "mob";
    private static final String KEY_CONTAINER = "container";
    private static final String KEY_BLACKLIST = "drop_blacklist";

    private static final boolean DEFAULT_ENABLED = true;

    private static boolean enabled = DEFAULT_ENABLED;
    private static final Map<String, Double> mobRates = new HashMap<>();
    private static final Map<String, Double> containerRates = new HashMap<>();
    private static final Set<String> blacklist = new HashSet<>();

    /**
     * Each rarity name maps to one rate per source, so a RARE spell gets 0.005 from mobs and 0.008
     * from containers. The empty array makes the blacklist key appear in a newly written file.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty(KEY_ENABLED, DEFAULT_ENABLED);

        JsonObject rarityRules = new JsonObject();

        JsonObject mob = new JsonObject();
        mob.addProperty("BASIQUE", 0.04);
        mob.addProperty("COMMUN", 0.02);
        mob.addProperty("COMMUN_RARE", 0.01);
        mob.addProperty("RARE", 0.005);
        mob.addProperty("LEGENDAIRE", 0.002);
        mob.addProperty("MYTHIQUE", 0.001);
        mob.addProperty("DIVIN", 0.0005);

        JsonObject container = new JsonObject();
        container.addProperty("BASIQUE", 0.06);
        container.addProperty("COMMUN", 0.03);
        container.addProperty("COMMUN_RARE", 0.015);
        container.addProperty("RARE", 0.008);
        container.addProperty("LEGENDAIRE", 0.004);
        container.addProperty("MYTHIQUE", 0.002);
        container.addProperty("DIVIN", 0.001);

        rarityRules.add(KEY_MOB, mob);
        rarityRules.add(KEY_CONTAINER, container);
        root.add(KEY_RARITY_RULES, rarityRules);

        root.add(KEY_BLACKLIST, new JsonArray());
        return root;
    }

    public static void load() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE_NAME);

            // The merge result and whether the file exists together decide whether the tree is
            // written back.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);

            Path filePath = JsonConfigManager.getConfigFilePath(FILE_NAME);
            if (!Files.exists(filePath) || modified) {
                JsonConfigManager.writeJson(FILE_NAME, existing);
            }

            // A missing key falls back to true. A non-boolean value throws before the rates and
            // blacklist are reloaded, so those keep their values from the previous load.
            enabled = existing.has(KEY_ENABLED) ? existing.get(KEY_ENABLED).getAsBoolean() : DEFAULT_ENABLED;
            loadRarityRates(existing);
            loadBlacklist(existing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadRarityRates(JsonObject root) {
        mobRates.clear();
        containerRates.clear();

        // A missing or non-object section leaves both maps empty, so every rarity then reports a
        // rate of 0.0.
        if (!root.has(KEY_RARITY_RULES) || !root.get(KEY_RARITY_RULES).isJsonObject())
            return;
        JsonObject rules = root.getAsJsonObject(KEY_RARITY_RULES);

        fillRateMap(rules, KEY_MOB, mobRates);
        fillRateMap(rules, KEY_CONTAINER, containerRates);
    }

    private static void fillRateMap(JsonObject rules, String sectionKey, Map<String, Double> target) {
        if (!rules.has(sectionKey) || !rules.get(sectionKey).isJsonObject())
            return;
        JsonObject section = rules.getAsJsonObject(sectionKey);
        // Non-numeric entries are skipped. Zero or negative rates are not stored either, so
        // "RARE": -1 reads back as 0.0, just like an absent key.
        for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
            try {
                double value = entry.getValue().getAsDouble();
                if (value > 0) {
                    target.put(entry.getKey(), value);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static void loadBlacklist(JsonObject root) {
        blacklist.clear();

        if (!root.has(KEY_BLACKLIST) || !root.get(KEY_BLACKLIST).isJsonArray())
            return;
        // Elements that cannot be read as a string are skipped one by one; the rest of the array
        // is still used.
        for (JsonElement element : root.getAsJsonArray(KEY_BLACKLIST)) {
            try {
                blacklist.add(element.getAsString());
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The lookup is an exact, case-sensitive match on the rarity name, and unknown names give 0.0.
     */
    public static double getMobDropRateForRarity(String rarityName) {
        return mobRates.getOrDefault(rarityName, 0.0);
    }

    public static double getContainerDropRateForRarity(String rarityName) {
        return containerRates.getOrDefault(rarityName, 0.0);
    }

    public static boolean isBlacklisted(String itemRegistryName) {
        return blacklist.contains(itemRegistryName);
    }
}
