/*
 * Keeps spell settings in two JSON files under the game config directory, one holding an entry per
 * spell and one holding system-wide settings, and serves typed reads from them. At startup
 * createDefaultSpellStatsFile builds defaults from every registered spell, reads each file, swaps
 * out values that still equal an older default, fills in missing keys, rewrites the file when
 * anything changed and caches the result in the disk fields. A server can send those cached
 * objects as strings, and applyServerConfig stores them as mirrors that take priority over the
 * disk copies until clearServerConfig drops them. Every spell and system getter falls back to the
 * caller's default when a key is missing, null or of an unreadable type.
 */
package com.calnotia.aylelrpgspells.config;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.item.WrappedSnowGrimoireItem;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.book.SpellBookTierAndFusionRules;
import com.calnotia.aylelrpgspells.style.TooltipStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Les reglages des sorts, a un seul endroit : config/aylelrpgspells/spell_definitions.json (les sorts)
 * et config/aylelrpgspells/spell_system.json (XP, multiplicateurs de distance, emplacements,
 * verrouillage de cible, transmutation, fusion).
 *
 * On lit le fichier du disque (regenere s'il manque). Des valeurs recues du serveur peuvent
 * remplacer celles du disque pour la lecture, jusqu'a ce qu'elles soient effacees.
 */
public class JsonConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Both names are resolved inside the mod's own subfolder of the config directory by
     * getConfigFilePath.
     */
    private static final String SPELL_DEFINITIONS_FILE = "spell_definitions.json";
    private static final String SPELL_SYSTEM_FILE = "spell_system.json";

    /**
     * Builds the path only and does not create the folder; readJson and writeJson call
     * ensureDirectoryExists first.
     */
    public static Path getConfigFilePath(String fileName) {
        return FMLPaths.CONFIGDIR.get().resolve("aylelrpgspells").resolve(fileName);
    }

    /**
     * createDirectories also creates any missing parent folders, so this works on a fresh config
     * directory.
     */
    public static void ensureDirectoryExists() throws IOException {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("aylelrpgspells");
        if (!Files.exists(configDir)) {
            Files.createDirectories(configDir);
        }
    }

    /**
     * Reads the whole file from disk on every call, with no caching; the getConfig readers below
     * depend on this.
     */
    public static JsonObject readJson(String fileName) throws IOException {
        ensureDirectoryExists();
        Path filePath = getConfigFilePath(fileName);
        // A missing file gives an empty object and is not created here; loadAndMerge checks for
        // the missing file itself and writes it.
        if (!Files.exists(filePath)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(filePath)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A well-formed file whose root is an array or a primitive is treated as empty, so
            // loadAndMerge fills it with defaults and overwrites it. Malformed JSON instead makes
            // parseReader throw, and the exception reaches the caller.
            if (parsed == null || !parsed.isJsonObject()) {
                return new JsonObject();
            }
            return parsed.getAsJsonObject();
        }
    }

    /**
     * Replaces the whole file content with the pretty-printed object; there is no partial update.
     */
    public static void writeJson(String fileName, JsonObject jsonObject) throws IOException {
        ensureDirectoryExists();
        Path filePath = getConfigFilePath(fileName);
        try (Writer writer = Files.newBufferedWriter(filePath)) {
            GSON.toJson(jsonObject, writer);
        }
    }

    /**
     * Adds default keys that the existing object lacks, recursing into nested objects. It returns
     * whether anything was added or replaced, so the caller knows whether to rewrite the file.
     */
    public static boolean mergeMissingFields(JsonObject existing, JsonObject defaults) {
        boolean modified = false;

        for (String key : defaults.keySet()) {
            JsonElement defaultElement = defaults.get(key);

            // A key that is absent or explicitly null gets a deep copy of the default, so later
            // edits to the file tree never alter the defaults object.
            if (!existing.has(key) || existing.get(key).isJsonNull()) {
                existing.add(key, defaultElement.deepCopy());
                modified = true;
                continue;
            }

            JsonElement existingElement = existing.get(key);
            // When both sides are objects the method recurses, so a section such as spell_bar
            // gains new sub-keys while keeping the user's values in that section.
            if (defaultElement.isJsonObject() && existingElement.isJsonObject()) {
                if (mergeMissingFields(existingElement.getAsJsonObject(), defaultElement.getAsJsonObject())) {
                    modified = true;
                }
            } else if (defaultElement.isJsonObject()) {
                existing.add(key, defaultElement.deepCopy());
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Unlike getSpellInt and getSystemDouble, these four readers reread the named file on each
     * call and ignore both the cached disk objects and any server mirror. Any read, parse or
     * conversion error is printed and the default is returned, so "abc" under an int key yields
     * defaultValue.
     */
    public static int getConfigInt(String fileName, String key, int defaultValue) {
        try {
            JsonObject root = readJson(fileName);
            if (!root.has(key)) {
                return defaultValue;
            }
            return root.get(key).getAsInt();
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same flow as getConfigInt. Gson's getAsDouble also accepts a numeric string such as "2.5".
     */
    public static double getConfigDouble(String fileName, String key, double defaultValue) {
        try {
            JsonObject root = readJson(fileName);
            if (!root.has(key)) {
                return defaultValue;
            }
            return root.get(key).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same flow as getConfigInt. A primitive that is not a boolean is parsed as text, so only the
     * text true (in any case) gives true and no exception is raised.
     */
    public static boolean getConfigBoolean(String fileName, String key, boolean defaultValue) {
        try {
            JsonObject root = readJson(fileName);
            if (!root.has(key)) {
                return defaultValue;
            }
            return root.get(key).getAsBoolean();
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same flow as getConfigInt. A number comes back as its text, while an object or an array
     * throws and yields the default.
     */
    public static String getConfigString(String fileName, String key, String defaultValue) {
        try {
            JsonObject root = readJson(fileName);
            if (!root.has(key)) {
                return defaultValue;
            }
            return root.get(key).getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    // ===== Disk + mirrors synchronises par le serveur =====

    private static volatile JsonObject diskSpells = new JsonObject();
    /**
     * These fields cache the results of loadAndMerge. They start as empty objects, so getters
     * called before createDefaultSpellStatsFile find no keys and return their defaults instead of
     * failing. Because they are volatile, an object assigned on one thread is seen by readers on
     * other threads.
     */
    private static volatile JsonObject diskSystem = new JsonObject();
    /** Mirrors recus du serveur : remplacent le disque pour la lecture tant qu'ils sont poses. */
    private static volatile JsonObject serverSpells = null;
    /**
     * Null means no mirror is set, and spells() and system() then fall back to the disk copies.
     */
    private static volatile JsonObject serverSystem = null;
    /**
     * These equal the fresh values written as xp_curve_base and xp_curve_exponent in
     * buildDefaultSpellSystem and used in replaceLegacySystemValues.
     */
    public static final double DEFAULT_XP_CURVE_BASE = 130.0;
    public static final double DEFAULT_XP_CURVE_EXPONENT = 1.75;
    private static final double LEGACY_XP_CURVE_EXPONENT = 1.5;

    /**
     * The volatile field is read once into a local. Without that, a clearServerConfig running
     * between the null test and the return could make this method return null.
     */
    private static JsonObject spells() { JsonObject s = serverSpells; return s != null ? s : diskSpells; }
    private static JsonObject system() { JsonObject s = serverSystem; return s != null ? s : diskSystem; }

    /**
     * Must run after every spell is in SpellRegistry. The defaults, the legacy checks and the
     * fresh values all iterate SpellRegistry.getAll(), so a spell registered later gets no entry
     * until the next call. Calling it again rereads both files and replaces the disk caches;
     * server mirrors are left as they are.
     */
    public static void createDefaultSpellStatsFile() {
        diskSpells = loadAndMerge(SPELL_DEFINITIONS_FILE, buildDefaultSpellDefinitions(), true);
        diskSystem = loadAndMerge(SPELL_SYSTEM_FILE, buildDefaultSpellSystem(), false);
    }

    /**
     * Returns the migrated file contents. On any error it returns the freshly built defaults
     * object instead; that object is cached but never written, so a broken file on disk stays
     * untouched.
     */
    private static JsonObject loadAndMerge(String fileName, JsonObject defaults, boolean spellFile) {
        try {
            JsonObject existing = readJson(fileName);
            // Les anciens defauts sont remplaces d'abord, puis les champs manquants sont ajoutes.
            boolean modified = spellFile && replaceLegacyMilestones(existing);
            // For the system file, the && just above short-circuits to false, so only
            // replaceLegacySystemValues runs. Using |= keeps an earlier change recorded even when
            // a later step finds nothing.
            if (spellFile) modified |= replaceLegacyValues(existing);
            if (spellFile) modified |= replaceLegacySchools(existing);
            else modified |= replaceLegacySystemValues(existing);
            // Any key still missing after the migrations is added here, including the whole entry
            // of a newly registered spell.
            modified |= mergeMissingFields(existing, defaults);
            // The existence test covers a missing file whose defaults added nothing. When neither
            // condition holds, the file is left exactly as the user wrote it, formatting included.
            if (!Files.exists(getConfigFilePath(fileName)) || modified) {
                writeJson(fileName, existing);
            }
            return existing;
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[Spells] Erreur chargement " + fileName, e);
            return defaults;
        }
    }

    /** Paliers restes exactement a un ancien defaut : remplaces par les paliers actuels. */
    private static boolean replaceLegacyMilestones(JsonObject existing) {
        boolean changed = false;
        // Only spells that declare legacy milestones are checked, and only when the file already
        // holds an object entry for them. A missing entry is created later by mergeMissingFields
        // with the current milestones.
        for (ISpellDefinition spell : SpellRegistry.getAll()) {
            JsonObject legacy = spell.getLegacyDefaultMilestones();
            if (legacy == null) continue;
            JsonElement entry = existing.get(spell.getId());
            if (entry == null || !entry.isJsonObject()) continue;
            // The whole milestones object must equal the old default. Changing, adding or removing
            // a single level counts as a hand edit and leaves the object alone. A missing
            // milestones key gives null, which never equals the non-null legacy object.
            if (legacy.equals(entry.getAsJsonObject().get("milestones"))) {
                entry.getAsJsonObject().add("milestones", spell.getDefaultMilestones());
                changed = true;
            }
        }
        return changed;
    }

    /** Valeurs de depart dont le reglage a change. Jamais une valeur retouchee a la main. */
    private static boolean replaceLegacyValues(JsonObject existing) {
        // Each legacy map pairs keys with old default values. A spell may supply several maps, and
        // all of them are checked against the same entry.
        boolean changed = false;
        for (ISpellDefinition spell : SpellRegistry.getAll()) {
            List<Map<String, Double>> legacySets = spell.getLegacyDefaultValueSets();
            if (legacySets == null || legacySets.isEmpty()) continue;
            JsonElement entry = existing.get(spell.getId());
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject object = entry.getAsJsonObject();
            // Built lazily and at most once per spell, only when some key actually matches an old
            // value, because createSpellEntry asks the spell for every field.
            JsonObject fresh = null;
            for (Map<String, Double> legacy : legacySets) {
                for (Map.Entry<String, Double> old : legacy.entrySet()) {
                    JsonElement value = object.get(old.getKey());
                    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) continue;
                    // Compared numerically with a 1e-9 tolerance, so 12 and 12.0 in the file both
                    // match a legacy 12.0. Any other value is taken as hand-tuned and kept;
                    // non-numeric values were already skipped just above.
                    if (Math.abs(value.getAsDouble() - old.getValue()) > 1e-9) continue;
                    if (fresh == null) fresh = createSpellEntry(spell);
                    JsonElement replacement = fresh.get(old.getKey());
                    // Only keys whose current default differs are rewritten, so an old value that
                    // equals the new one does not mark the file as changed. Matching works key by
                    // key: if only one field of an entry was edited, its other old defaults are
                    // still updated.
                    if (replacement != null && !replacement.equals(value)) {
                        object.add(old.getKey(), replacement);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /** Ecole restee a un ancien defaut : remplacee par l'ecole actuelle du sort. */
    private static boolean replaceLegacySchools(JsonObject existing) {
        boolean changed = false;
        for (ISpellDefinition spell : SpellRegistry.getAll()) {
            String legacy = spell.getLegacyDefaultSchool();
            if (legacy == null) continue;
            JsonElement entry = existing.get(spell.getId());
            if (entry == null || !entry.isJsonObject()) continue;
            JsonElement value = entry.getAsJsonObject().get("school");
            // The school is compared as text. A value that differs or is not a primitive counts as
            // a hand edit and is kept, and a match is replaced with getDefaultSchool.
            if (value == null || !value.isJsonPrimitive() || !legacy.equals(value.getAsString())) continue;
            entry.getAsJsonObject().addProperty("school", spell.getDefaultSchool());
            changed = true;
        }
        return changed;
    }

    /**
     * Anciens defauts de spell_system.json remplaces par les nouveaux ;
     * une valeur ajustee a la main reste intacte.
     */
    private static boolean replaceLegacySystemValues(JsonObject existing) {
        // Top-level keys are rewritten only when still at the old value. For example,
        // xp_curve_base 100 becomes 130, while 110 stays 110.
        boolean changed = replaceIfExactly(existing, "xp_curve_base", 100.0, 130.0);
        // Rarity declaration order maps every array to table keys: index i of an array goes with
        // rarities[i].name().
        TooltipStyle.Rarity[] rarities = TooltipStyle.Rarity.values();
        changed |= replaceIfExactly(existing, "xp_curve_exponent", 1.5, 1.75);
        changed |= replaceRarityTable(existing, "transmutation_xp_by_rarity", LEGACY_TRANSMUTE_XP, DEFAULT_TRANSMUTE_XP);
        // The fusion section is optional here. If it is missing or not an object, its migration is
        // skipped and mergeMissingFields adds the current section afterwards.
        JsonElement fusion = existing.get("book_fusion");
        if (fusion != null && fusion.isJsonObject()) {
            JsonObject section = fusion.getAsJsonObject();
            changed |= replaceRarityTable(section, "success_percent_to_tier_2",
                    SpellBookTierAndFusionRules.legacySuccessToTier2(), SpellBookTierAndFusionRules.defaultSuccessToTier2());
            changed |= replaceRarityTable(section, "success_drop_per_tier",
                    SpellBookTierAndFusionRules.legacySuccessDropPerTier(), SpellBookTierAndFusionRules.defaultSuccessDropPerTier());
            changed |= replaceIfExactly(section, "xp_multiplier_per_tier", 1.2, 1.3);
            // Ancienne cle de la fusion : retiree, et le commentaire de la section est remis a jour.
            if (section.has("xp_bonus_percent_per_tier")) {
                section.remove("xp_bonus_percent_per_tier");
                existing.addProperty("_comment_book_fusion", BOOK_FUSION_COMMENT);
                changed = true;
            }
        }
        JsonElement valens = existing.get("transmutation_price_valens");
        if (valens != null && valens.isJsonObject()) {
            // Price tables are objects keyed by rarity name. The loop stops at the shorter of the
            // rarity list and the legacy array, and reads the matching default at the same index.
            for (int i = 0; i < rarities.length && i < LEGACY_TRANSMUTE_VALENS.length; i++) {
                changed |= replaceIfExactly(valens.getAsJsonObject(), rarities[i].name(),
                        LEGACY_TRANSMUTE_VALENS[i], DEFAULT_TRANSMUTE_VALENS[i]);
            }
        }
        JsonElement emeralds = existing.get("transmutation_price_emeralds");
        if (emeralds != null && emeralds.isJsonObject()) {
            for (int i = 0; i < rarities.length && i < LEGACY_TRANSMUTE_EMERALDS.length; i++) {
                if (LEGACY_TRANSMUTE_EMERALDS[i] == DEFAULT_TRANSMUTE_EMERALDS[i]) continue;
                changed |= replaceIfExactly(emeralds.getAsJsonObject(), rarities[i].name(),
                        LEGACY_TRANSMUTE_EMERALDS[i], DEFAULT_TRANSMUTE_EMERALDS[i]);
            }
        }
        // Logs once per load that changed anything; the caller then rewrites the file.
        if (changed) {
            CalnotiaRPGSpells.LOGGER.info("[Spells] spell_system.json : anciens defauts remplaces "
                    + "(courbe d'XP des sorts, XP et prix de la transmutation, reglages de la fusion).");
        }
        return changed;
    }

    /**
     * Migrates one rarity table in place. It returns false when the table is missing or not an
     * object, leaving that case to mergeMissingFields.
     */
    private static boolean replaceRarityTable(JsonObject parent, String key, double[] legacy, double[] fresh) {
        JsonElement table = parent.get(key);
        if (table == null || !table.isJsonObject()) return false;
        TooltipStyle.Rarity[] rarities = TooltipStyle.Rarity.values();
        boolean changed = false;
        for (int i = 0; i < rarities.length && i < legacy.length && i < fresh.length; i++) {
            // Indices where the old and new defaults agree are skipped, so a value already at the
            // default does not count as a change and trigger a rewrite.
            if (legacy[i] == fresh[i]) continue;
            changed |= replaceIfExactly(table.getAsJsonObject(), rarities[i].name(), legacy[i], fresh[i]);
        }
        return changed;
    }

    /**
     * Shared exactness test for the system migrations. Only a number within 1e-9 of the old
     * default is replaced; text, booleans, nulls and any other number are kept.
     */
    private static boolean replaceIfExactly(JsonObject object, String key, double legacy, double fresh) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return false;
        if (Math.abs(value.getAsDouble() - legacy) > 1e-9) return false; // retouche a la main : on ne touche pas
        // Whole numbers are stored as longs, so the file shows 130 rather than 130.0, matching how
        // rarityTable writes them; 1.75 stays a double.
        if (fresh == Math.floor(fresh)) object.addProperty(key, (long) fresh); else object.addProperty(key, fresh);
        return true;
    }

    /** XP de transmutation d'un livre +1, par rarete. */
    public static final double[] DEFAULT_TRANSMUTE_XP = {50, 90, 150, 270, 470, 820, 1440};
    /** Ancien defaut de transmutation_xp_by_rarity. */
    private static final double[] LEGACY_TRANSMUTE_XP = {50, 100, 200, 400, 800, 1600, 3200};
    /**
     * Written into the system file as explanatory text, both when defaults are built and when an
     * old fusion section is migrated. No code parses it.
     */
    private static final String BOOK_FUSION_COMMENT = "Fusion chez Mog'Thar : un livre + un double du MEME sort. Un livre trouve est +1, plafond max_tier. Reussite : le livre gagne un palier et garde les livres du double. Echec : le double est perdu, le livre garde son palier. Chance de reussite pour atteindre le palier t = success_percent_to_tier_2 - success_drop_per_tier x (t - 2), jamais moins de min_success_percent. A la transmutation, un livre vaut : livres fondus x transmutation_xp_by_rarity x xp_multiplier_per_tier ^ (palier - 1). Le clic droit sur le livre d'un sort deja connu donne la meme valeur a ce sort.";
    /** Prix de depart de la transmutation, par rarete ; modifiables dans le json. */
    public static final double[] DEFAULT_TRANSMUTE_VALENS = {50, 150, 250, 350, 450, 550, 650};
    /**
     * Paired by index with LEGACY_TRANSMUTE_EMERALDS and with rarity order, in the same way as the
     * DEFAULT_TRANSMUTE_VALENS and LEGACY_TRANSMUTE_VALENS arrays.
     */
    public static final double[] DEFAULT_TRANSMUTE_EMERALDS = {1, 1, 1, 2, 2, 3, 3};
    /** Anciens prix par defaut de la transmutation. */
    private static final double[] LEGACY_TRANSMUTE_VALENS = {150, 450, 750, 1050, 1350, 1650, 1950};
    private static final double[] LEGACY_TRANSMUTE_EMERALDS = {1, 2, 3, 4, 6, 7, 8};

    /**
     * The "_comment" key sits beside the spell ids. spellValue only accepts object entries, so
     * looking up a spell by that name yields nothing.
     */
    private static JsonObject buildDefaultSpellDefinitions() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Une entree par sort. Degats avec Leveling = base_damage + ratio_percent % de l'attaque (magique ou physique"
            + " selon school). Chaque niveau du sort ajoute base_damage_per_level et ratio_percent_per_level. Sans Leveling : standalone_base_damage"
            + " + base_damage_per_level par niveau. mana_cost = endurance pour les sorts d'Assassin et de Voleur. milestones : niveau du sort ->"
            + " effet debloque (ex. \"10\": \"burn\"). burn : la cible brule burn_duration_ticks (duree reduite par sa resistance aux alterations)"
            + " et subit burn_damage_percent_per_second % de la PUISSANCE MAGIQUE du lanceur chaque seconde (reduite une fois par l'armure magique"
            + " de la cible) ; sans Leveling, feu vanilla. stun : la cible est etourdie stun_duration_ticks (ni deplacement ni attaque, duree"
            + " reduite par sa resistance aux alterations). Sort hybride : secondary_base_damage + secondary_ratio_percent % de l'attaque de l'AUTRE"
            + " ecole que school, dans le meme coup (esquive de l'ecole principale, un seul critique, armure de chaque ecole). knockback : la cible"
            + " est repoussee de knockback_strength (recul vanilla, 0.4 = coup de poing). Sort canalise (channel_tick_interval_ticks > 0) : tant que"
            + " la touche est tenue, un coup toutes les channel_tick_interval_ticks sur la premiere creature a projectile_range blocs, degats PAR"
            + " COUP, channel_mana_percent_per_tick % du mana max par coup (sans Leveling : hunger_drain_amount toutes les hunger_drain_interval_ticks),"
            + " arret au plafond max_duration_ticks ou apres channel_no_target_grace_ticks sans cible. channel_lock_angle_degrees : une fois"
            + " touchee, la cible reste verrouillee tant qu'elle est a portee, sans mur et a moins de cet angle du regard (0 = pas de verrouillage).");
        // Key order in the written file follows the iteration order of SpellRegistry.getAll().
        for (ISpellDefinition spell : SpellRegistry.getAll()) {
            root.add(spell.getId(), createSpellEntry(spell));
        }
        return root;
    }

    /**
     * Also supplies the current values in replaceLegacyValues, so any key added here becomes both
     * a written default and a possible migration target.
     */
    private static JsonObject createSpellEntry(ISpellDefinition spell) {
        JsonObject entry = new JsonObject();
        entry.addProperty("school", spell.getDefaultSchool());
        entry.addProperty("base_damage", spell.getDefaultBaseDamage());
        entry.addProperty("ratio_percent", spell.getDefaultRatioPercent());
        entry.addProperty("base_damage_per_level", spell.getDefaultBaseDamagePerLevel());
        entry.addProperty("ratio_percent_per_level", spell.getDefaultRatioPercentPerLevel());
        entry.addProperty("standalone_base_damage", spell.getDefaultStandaloneBaseDamage());
        entry.addProperty("mana_cost", spell.getManaCost());
        entry.addProperty("hunger_cost", spell.getHungerCost());
        entry.addProperty("cast_time_ticks", spell.getCastDurationTicks());
        entry.addProperty("cooldown_ticks", spell.getCooldownTicks());
        entry.addProperty("splash_radius", spell.getDefaultSplashRadius());
        entry.addProperty("splash_damage_percent", spell.getDefaultSplashDamagePercent());
        entry.addProperty("projectile_range", spell.getDefaultProjectileRange());
        entry.addProperty("projectile_range_per_level", spell.getDefaultProjectileRangePerLevel());
        entry.addProperty("cast_animation", spell.getDefaultCastAnimation());
        entry.addProperty("xp_multiplier", spell.getDefaultXpMultiplier());
        entry.addProperty("cast_xp", spell.getDefaultCastXp());
        entry.addProperty("mana_drain_amount", spell.getManaDrainAmount());
        entry.addProperty("mana_drain_interval_ticks", spell.getManaDrainIntervalTicks());
        entry.addProperty("hunger_drain_amount", spell.getHungerDrainAmount());
        entry.addProperty("hunger_drain_interval_ticks", spell.getHungerDrainIntervalTicks());
        entry.addProperty("mana_drain_reduction_per_level", spell.getDefaultManaDrainReductionPerLevel());
        entry.addProperty("mana_drain_min_amount", spell.getDefaultManaDrainMinAmount());
        entry.addProperty("max_duration_ticks", spell.getMaxDurationTicks());
        entry.addProperty("max_duration_ticks_per_level", spell.getDefaultMaxDurationTicksPerLevel());
        entry.addProperty("burn_duration_ticks", spell.getDefaultBurnDurationTicks());
        entry.addProperty("burn_damage_percent_per_second", spell.getDefaultBurnDamagePercentPerSecond());
        entry.addProperty("stun_duration_ticks", spell.getDefaultStunDurationTicks());
        entry.addProperty("knockback_strength", spell.getDefaultKnockbackStrength());
        entry.addProperty("channel_tick_interval_ticks", spell.getDefaultChannelTickIntervalTicks());
        entry.addProperty("channel_mana_percent_per_tick", spell.getDefaultChannelManaPercentPerTick());
        entry.addProperty("channel_no_target_grace_ticks", spell.getDefaultChannelNoTargetGraceTicks());
        entry.addProperty("channel_lock_angle_degrees", spell.getDefaultChannelLockAngleDegrees());
        entry.addProperty("secondary_base_damage", spell.getDefaultSecondaryBaseDamage());
        entry.addProperty("secondary_ratio_percent", spell.getDefaultSecondaryRatioPercent());
        entry.addProperty("secondary_base_damage_per_level", spell.getDefaultSecondaryBaseDamagePerLevel());
        entry.addProperty("secondary_ratio_percent_per_level", spell.getDefaultSecondaryRatioPercentPerLevel());
        // Spell-specific keys are added after the common ones, so a spell can override a common
        // key. Milestones are added afterwards, so they always come from getDefaultMilestones even
        // if the spell-specific defaults set that key.
        spell.addSpecificConfigDefaults(entry);
        entry.add("milestones", spell.getDefaultMilestones());
        return entry;
    }

    /**
     * Each group of settings is preceded by a "_comment_..." text key for hand editors; the
     * getters never read those keys.
     */
    private static JsonObject buildDefaultSpellSystem() {
        JsonObject root = new JsonObject();

        root.addProperty("_comment_xp_curve", "XP pour passer du niveau N au niveau N+1 = xp_curve_base x N ^ xp_curve_exponent. Niveaux illimites.");
        root.addProperty("xp_curve_base", 130.0);
        root.addProperty("xp_curve_exponent", 1.75);

        root.addProperty("_comment_xp_gain", "Avec Leveling : chaque coup de sort sur un monstre rapporte xp_percent_of_mob_xp % de l'XP que Leveling"
            + " donnerait pour ce monstre (niveau, rarete, Primal), x xp_multiplier du sort. Sans Leveling : standalone_xp_per_hit par coup sur un"
            + " monstre hostile.");
        root.addProperty("xp_percent_of_mob_xp", 10.0);
        root.addProperty("standalone_xp_per_hit", 5.0);

        root.addProperty("_comment_xp_per_cast", "Depuis le 08/11/2026, chaque lancer reussi d'un sort rapporte xp_per_cooldown_second XP par"
            + " seconde de recharge du sort (Coup dechaine 4 s = 4 XP, Boule de feu 10 s = 10 XP, Tsunami 120 s = 120 XP), x le bonus de distance"
            + " au spawn (distance_xp_multipliers). Sort a charges : recharge d'une charge. Les coups qui touchent ne rapportent plus rien ;"
            + " xp_percent_of_mob_xp, standalone_xp_per_hit, extra_target_xp_percent et les cles cast_xp / xp_multiplier des sorts ne sont plus lus.");
        root.addProperty("xp_per_cooldown_second", 1.0);

        root.addProperty("_comment_extra_targets", "Un meme sort qui touche plusieurs cibles au meme instant (zone, explosion) : la premiere rapporte 100 % de l'XP, chaque cible suivante extra_target_xp_percent %.");
        root.addProperty("extra_target_xp_percent", 20.0);

        root.addProperty("_comment_target_lock", "Verrouillage de cible des sorts a projectile et du jet canalise : la creature frolee par"
            + " la ligne de visee a moins de target_lock_tolerance_blocks blocs (la plus proche de la croix) est verrouillee. Le projectile la"
            + " poursuit et ne touche qu'elle ; un mur l'arrete toujours.");
        root.addProperty("target_lock_tolerance_blocks", 1.0);

        root.addProperty("_comment_target_soft_cone", "Sans cible verrouillee (touche Tab de Leveling) : si personne n'est sous le viseur,"
            + " le sort part sur la creature la plus proche du centre de l'ecran dans ce cone (demi-angle en degres), plus large a moins de 6"
            + " blocs (corps a corps). Avec une cible verrouillee : elle ou rien, il faut la voir et qu'elle soit a portee, puis le projectile"
            + " la suit meme a travers les murs.");
        root.addProperty("target_soft_cone_degrees", 20.0);
        root.addProperty("target_soft_cone_melee_degrees", 40.0);

        root.addProperty("_comment_target_facing", "Comme WoW : un sort offensif sur la cible verrouillee ne part que si le joueur lui fait"
            + " face, c'est-a-dire si elle est dans ce demi-angle devant lui (90 = toute la moitie avant ; 180 = jamais exige). Sinon : message"
            + " de mauvaise direction, rien n'est paye. Les sorts de soutien sur un allie verrouille ne l'exigent pas.");
        root.addProperty("target_facing_half_angle_degrees", 90.0);

        root.addProperty("_comment_distance_xp", "XP par lancer (cast_xp du sort) x le multiplicateur de la plage ou se trouve le joueur :"
            + " distance horizontale au spawn de la dimension, jusqu'a max_distance blocs. Au-dela de la derniere plage : distance_xp_multiplier_beyond."
            + " Memes valeurs que les metiers.");
        // The ranges need not be sorted, because getDistanceXpMultiplier picks the smallest
        // max_distance that still covers the player, whatever the array order.
        JsonArray distances = new JsonArray();
        distances.add(distanceEntry(500, 1.0));
        distances.add(distanceEntry(1500, 1.5));
        distances.add(distanceEntry(3000, 2.0));
        distances.add(distanceEntry(6000, 3.0));
        distances.add(distanceEntry(10000, 4.0));
        root.add("distance_xp_multipliers", distances);
        root.addProperty("distance_xp_multiplier_beyond", 5.0);

        root.addProperty("_comment_cast", "Pendant une incantation, la vitesse de deplacement baisse de cast_movement_slow_percent %.");
        root.addProperty("cast_movement_slow_percent", 50.0);

        root.addProperty("_comment_spell_bar", "Emplacements de la barre de sorts : starting_slots au depart, max_slots au total. Prix de"
            + " chaque emplacement achete, dans l'ordre (2e, 3e...) : en Valens si EconMC et Leveling sont presents, sinon en emeraudes (blocs"
            + " d'emeraude acceptes). Au-dela du tableau, le dernier prix double a chaque case. Supprimer le fichier pour regenerer les"
            + " tableaux.");
        // The prices are arrays read by position through getSystemArrayLong, so index 0 holds the
        // price of the first slot bought.
        JsonObject bar = new JsonObject();
        bar.addProperty("starting_slots", 1);
        bar.addProperty("max_slots", 7);
        bar.add("slot_prices_valens", intArray(15000, 30000, 60000, 120000, 240000, 480000));
        bar.add("slot_prices_emeralds", intArray(64, 128, 256, 512, 1024, 2048));
        root.add("spell_bar", bar);

        root.addProperty("_comment_transmutation", "Maitre des sorts : n'importe quel livre de sort est sacrifie pour n'importe quel sort"
            + " appris. Il rapporte transmutation_xp_by_rarity points d'XP au sort choisi, selon la rarete du LIVRE (c'est la seule facon de"
            + " tirer de l'XP d'un livre : lire le livre d'un sort deja connu ne donne rien). Prix selon la rarete du livre : en Valens si EconMC"
            + " et Leveling sont presents, sinon en emeraudes (blocs d'emeraude acceptes, 1 bloc = 9). transmutation_xp_by_rarity = XP d'un livre"
            + " +1 ; un livre fusionne vaut davantage (book_fusion). Un livre +N se paie une seule fois, au prix de sa rarete.");
        // Each table is an object keyed by rarity name, built by rarityTable from an array in
        // rarity order.
        root.add("transmutation_xp_by_rarity", rarityTable(DEFAULT_TRANSMUTE_XP));
        root.add("transmutation_price_valens", rarityTable(DEFAULT_TRANSMUTE_VALENS));
        root.add("transmutation_price_emeralds", rarityTable(DEFAULT_TRANSMUTE_EMERALDS));

        root.addProperty("_comment_book_fusion", BOOK_FUSION_COMMENT);
        JsonObject fusion = new JsonObject();
        fusion.addProperty("max_tier", 10);
        fusion.addProperty("xp_multiplier_per_tier", 1.3);
        fusion.addProperty("min_success_percent", 1.0);
        fusion.add("success_percent_to_tier_2", rarityTable(SpellBookTierAndFusionRules.defaultSuccessToTier2()));
        fusion.add("success_drop_per_tier", rarityTable(SpellBookTierAndFusionRules.defaultSuccessDropPerTier()));
        root.add("book_fusion", fusion);

        root.addProperty("_comment_arcane_ink", "Encre arcanique : au clic droit, xp_bonus_percent % d'XP des sorts en plus pendant"
            + " duration_seconds, en temps reel (s'ecoule meme deconnecte). Seulement l'XP gagnee en lancant les sorts, jamais celle de la"
            + " transmutation chez Mog'Thar.");
        JsonObject arcaneInk = new JsonObject();
        arcaneInk.addProperty("duration_seconds", 3600);
        arcaneInk.addProperty("xp_bonus_percent", 30.0);
        root.add("arcane_ink", arcaneInk);

        root.addProperty("_comment_wrapped_snow_grimoire", "Grimoire de Noel emballe (cadeau de Grelot) : au clic droit, un livre de sort de"
            + " NEIGE au hasard. weight_<RARETE> = poids de chaque livre de cette rarete (0 = jamais).");
        JsonObject wrapped = new JsonObject();
        // Adds one weight key per rarity, named weight_ followed by the rarity name, with values
        // from WrappedSnowGrimoireItem.defaultWeight.
        for (TooltipStyle.Rarity r : TooltipStyle.Rarity.values()) {
            wrapped.addProperty("weight_" + r.name(), WrappedSnowGrimoireItem.defaultWeight(r));
        }
        root.add("wrapped_snow_grimoire", wrapped);

        root.addProperty("_comment_spell_master", "Maitre des sorts : interaction_range = distance maximale (blocs)"
            + " avant que son ecran se ferme ; ranking_page_size = lignes par page des Archives (0 = tout sur une page). Le"
            + " classement n'est jamais tronque : seul l'affichage se decoupe.");
        JsonObject master = new JsonObject();
        master.addProperty("interaction_range", 8.0);
        master.addProperty("ranking_page_size", 100);
        master.addProperty("_comment_defense", "DEFENSE (comme Valeras et Elyndria) : toutes les defense_scan_seconds, si un joueur est proche,"
            + " Mog'Thar appelle son baton et abat d'un trait arcanique le monstre hostile le plus proche (a moins de defense_radius_blocks,"
            + " jamais un boss ni une creature d'un joueur).");
        master.addProperty("defense_enabled", true);
        master.addProperty("defense_radius_blocks", 20);
        master.addProperty("defense_scan_seconds", 5);
        master.addProperty("_comment_idle_actions", "ANIMATIONS DE REPOS : toutes les idle_actions_min_seconds a"
            + " idle_actions_max_seconds, si un joueur est a moins de idle_actions_player_radius_blocks, une au hasard (colere, reflexe de"
            + " guerrier, grimoire capricieux). Une transmutation ou une fusion demandee l'interrompt.");
        master.addProperty("idle_actions_enabled", true);
        master.addProperty("idle_actions_min_seconds", 25);
        master.addProperty("idle_actions_max_seconds", 60);
        master.addProperty("idle_actions_player_radius_blocks", 16);
        master.addProperty("_comment_prank", "LA FARCE : toutes les prank_interval_seconds, Mog'Thar fait leviter une cible tiree au hasard"
            + " a moins de prank_radius_blocks : un joueur (jamais en combat, ecran ouvert, monture, eau, creatif, plafond bas) ou un PNJ de"
            + " prank_npc_entity_ids. Aucun degat de chute ; il rit dans le chat des joueurs a moins de prank_chat_radius_blocks.");
        master.addProperty("prank_enabled", true);
        master.addProperty("prank_interval_seconds", 300);
        master.addProperty("prank_radius_blocks", 20);
        master.addProperty("prank_chat_radius_blocks", 32);
        // Read back with getSystemStringList("spell_master", "prank_npc_entity_ids").
        JsonArray prankNpcs = new JsonArray();
        prankNpcs.add("aylelrpgdrops:artefact_master");
        prankNpcs.add("aylelrpgleveling:item_buyer");
        master.add("prank_npc_entity_ids", prankNpcs);
        root.add("spell_master", master);

        root.addProperty("_comment_assassin_shadows", "Ombres de l'Assassin : max_shadows_on_field au plus sur le terrain (la plus"
            + " ancienne se dissout). ECHANGE : relancer un sort qui a laisse une ombre echange l'Assassin et l'ombre ; l'ombre frappe l'ennemi"
            + " le plus proche a swap_strike_range_blocks pour swap_strike_ratio_percent % de la puissance physique"
            + " (swap_strike_standalone_damage sans Leveling). Ombre du Double d'ombre : double_shadow_lifetime_ticks.");
        JsonObject shadows = new JsonObject();
        shadows.addProperty("max_shadows_on_field", 7);
        shadows.addProperty("swap_strike_range_blocks", 3.0);
        shadows.addProperty("swap_strike_ratio_percent", 45.0);
        shadows.addProperty("swap_strike_standalone_damage", 3.0);
        shadows.addProperty("double_shadow_lifetime_ticks", 300);
        root.add("assassin_shadows", shadows);

        return root;
    }

    /**
     * max_distance is stored in blocks, not squared; getDistanceXpMultiplier does the squaring.
     */
    private static JsonObject distanceEntry(double maxDistance, double multiplier) {
        JsonObject entry = new JsonObject();
        entry.addProperty("max_distance", maxDistance);
        entry.addProperty("multiplier", multiplier);
        return entry;
    }

    /**
     * Maps values onto rarity names by index and stops at the shorter of the two. Extra values are
     * ignored, and when values are too few the remaining rarities get no key.
     */
    private static JsonObject rarityTable(double... values) {
        JsonObject table = new JsonObject();
        TooltipStyle.Rarity[] rarities = TooltipStyle.Rarity.values();
        for (int i = 0; i < rarities.length && i < values.length; i++) {
            double v = values[i];
            // Whole numbers become longs, so 50.0 is written as 50 while 2.5 stays 2.5.
            if (v == Math.floor(v)) {
                table.addProperty(rarities[i].name(), (long) v);
            } else {
                table.addProperty(rarities[i].name(), v);
            }
        }
        return table;
    }

    /**
     * Copies the int varargs into a JsonArray in the given order.
     */
    private static JsonArray intArray(int... values) {
        JsonArray array = new JsonArray();
        for (int v : values) array.add(v);
        return array;
    }

    // ===== Synchronisation client (emettre cote serveur, recevoir cote client) =====

    public static String getSpellDefinitionsJson() {
        // Serializes the disk copy, never a mirror, so what gets sent is this side's own migrated
        // file.
        return GSON.toJson(diskSpells);
    }

    public static String getSpellSystemJson() {
        return GSON.toJson(diskSystem);
    }

    /**
     * Takes the two strings produced by getSpellDefinitionsJson and getSpellSystemJson on the
     * sending side.
     */
    public static void applyServerConfig(String spellDefinitionsJson, String spellSystemJson) {
        try {
            // Both strings are parsed before either mirror is set, so a syntax error in either one
            // leaves both mirrors as they were.
            JsonElement spellsEl = JsonParser.parseString(spellDefinitionsJson);
            JsonElement systemEl = JsonParser.parseString(spellSystemJson);
            // A string that parses to something other than an object is ignored for that file
            // only; the other mirror is still applied.
            if (spellsEl.isJsonObject()) serverSpells = spellsEl.getAsJsonObject();
            if (systemEl.isJsonObject()) serverSystem = systemEl.getAsJsonObject();
        } catch (Exception e) {
            CalnotiaRPGSpells.LOGGER.error("[Spells] Reglages du serveur illisibles", e);
        }
    }

    /**
     * Reads go back to the disk copies, and both mirrors are always cleared together.
     */
    public static void clearServerConfig() {
        serverSpells = null;
        serverSystem = null;
    }

    // ===== Lecture : definition d'un sort =====

    public static double getSpellDouble(String spellId, String key, double defaultValue) {
        // Missing, null or unreadable values all give defaultValue. Gson's getAsDouble also
        // accepts a numeric string such as "3.5".
        JsonElement value = spellValue(spellId, key);
        try { return value != null ? value.getAsDouble() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    public static int getSpellInt(String spellId, String key, int defaultValue) {
        // getAsInt truncates a non-integral number, so 12.7 reads as 12.
        JsonElement value = spellValue(spellId, key);
        try { return value != null ? value.getAsInt() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    public static boolean getSpellBoolean(String spellId, String key, boolean defaultValue) {
        JsonElement value = spellValue(spellId, key);
        try { return value != null ? value.getAsBoolean() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    public static String getSpellString(String spellId, String key, String defaultValue) {
        JsonElement value = spellValue(spellId, key);
        try { return value != null ? value.getAsString() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    /**
     * Elements are trimmed, and blank ones or ones that cannot be read as text are skipped. A
     * missing key or a non-array value returns an immutable empty list.
     */
    public static List<String> getSpellStringList(String spellId, String key) {
        JsonElement value = spellValue(spellId, key);
        if (value == null || !value.isJsonArray()) return List.of();
        List<String> list = new ArrayList<>();
        for (JsonElement element : value.getAsJsonArray()) {
            try { String text = element.getAsString().trim(); if (!text.isEmpty()) list.add(text); } catch (Exception ignored) {}
        }
        return list;
    }

    /** Paliers d'evolution d'un sort (lus du json) : niveau du sort -> effet debloque. */
    public static SortedMap<Integer, String> getSpellMilestones(String spellId) {
        // Keys are parsed as integers, so the order is numeric: {"10": "burn", "5": "stun"} yields
        // 5 and then 10, whereas text order would put "10" first.
        SortedMap<Integer, String> milestones = new TreeMap<>();
        JsonElement value = spellValue(spellId, "milestones");
        if (value == null || !value.isJsonObject()) return milestones;
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            try {
                // Non-numeric or non-positive keys, and values that cannot be read as text, are
                // dropped silently. Keys such as "5" and " 5" collapse into one level, and the one
                // iterated later wins.
                int level = Integer.parseInt(e.getKey().trim());
                if (level > 0) milestones.put(level, e.getValue().getAsString());
            } catch (Exception ignored) {
            }
        }
        return milestones;
    }

    /**
     * Shared lookup for all spell getters; it reads the server mirror when one is set, otherwise
     * the disk copy.
     */
    private static JsonElement spellValue(String spellId, String key) {
        JsonObject root = spells();
        JsonElement entry = root.get(spellId);
        if (entry == null || !entry.isJsonObject()) return null;
        JsonElement value = entry.getAsJsonObject().get(key);
        // A JSON null is reported as absent, so getters return their default instead of trying to
        // convert it.
        return value == null || value.isJsonNull() ? null : value;
    }

    // ===== Lecture : reglages du systeme =====

    public static double getSystemNestedDouble(String section, String table, String key, double defaultValue) {
        // Reads three levels down, for example book_fusion, then success_percent_to_tier_2, then a
        // rarity name.
        JsonElement sec = system().get(section);
        if (sec == null || !sec.isJsonObject()) return defaultValue;
        JsonElement tab = sec.getAsJsonObject().get(table);
        if (tab == null || !tab.isJsonObject()) return defaultValue;
        JsonElement value = tab.getAsJsonObject().get(key);
        try { return value != null && !value.isJsonNull() ? value.getAsDouble() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    /**
     * Reads a top-level key only; for keys inside a section use the three-argument overload.
     */
    public static double getSystemDouble(String key, double defaultValue) {
        JsonElement value = system().get(key);
        try { return value != null && !value.isJsonNull() ? value.getAsDouble() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    /**
     * Unlike getSpellStringList, empty strings are kept after trimming; only elements that cannot
     * be read as text are skipped.
     */
    public static List<String> getSystemStringList(String section, String key) {
        JsonElement sec = system().get(section);
        if (sec == null || !sec.isJsonObject()) return List.of();
        JsonElement value = sec.getAsJsonObject().get(key);
        if (value == null || !value.isJsonArray()) return List.of();
        List<String> list = new ArrayList<>();
        for (JsonElement e : value.getAsJsonArray()) {
            try { list.add(e.getAsString().trim()); } catch (Exception ignored) {}
        }
        return list;
    }

    /**
     * Reads a boolean inside a section, such as the *_enabled flags of spell_master. A missing
     * section or a non-object section gives the default.
     */
    public static boolean getSystemBoolean(String section, String key, boolean defaultValue) {
        JsonElement sec = system().get(section);
        if (sec == null || !sec.isJsonObject()) return defaultValue;
        JsonElement value = sec.getAsJsonObject().get(key);
        try { return value != null && !value.isJsonNull() ? value.getAsBoolean() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    /**
     * Reads a number inside a section, with the same fallbacks as getSystemBoolean.
     */
    public static double getSystemDouble(String section, String key, double defaultValue) {
        JsonElement sec = system().get(section);
        if (sec == null || !sec.isJsonObject()) return defaultValue;
        JsonElement value = sec.getAsJsonObject().get(key);
        try { return value != null && !value.isJsonNull() ? value.getAsDouble() : defaultValue; } catch (Exception e) { return defaultValue; }
    }

    /** Multiplicateur de gain d'XP selon la distance horizontale au spawn (distance au carre donnee). min(max_distance) qui englobe, sinon beyond. */
    public static double getDistanceXpMultiplier(double distanceSq) {
        // The beyond value is also the result when the array is missing or when no range covers
        // the distance.
        double beyond = getSystemDouble("distance_xp_multiplier_beyond", 5.0);
        JsonElement array = system().get("distance_xp_multipliers");
        if (array == null || !array.isJsonArray()) return beyond;
        // Squared bounds are compared with the squared distance the caller passes, so no square
        // root is needed. At 2000 blocks, distanceSq is 4,000,000; with the defaults, 500² and
        // 1500² are too small and 3000² = 9,000,000 is the smallest covering bound, so the result
        // is 2.0. At 12000 blocks no bound covers it and the result is 5.0.
        double bestBound = Double.MAX_VALUE;
        double result = beyond;
        for (JsonElement el : array.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            // An entry lacking max_distance or multiplier throws inside this try and is skipped.
            try {
                JsonObject entry = el.getAsJsonObject();
                double bound = entry.get("max_distance").getAsDouble();
                double boundSq = bound * bound;
                // A distance exactly on a bound belongs to that range because of the <=. Among
                // covering ranges the smallest wins, and on equal bounds the first one listed is
                // kept.
                if (distanceSq <= boundSq && boundSq < bestBound) {
                    bestBound = boundSq;
                    result = entry.get("multiplier").getAsDouble();
                }
            } catch (Exception ignored) {
            }
        }
        // A negative multiplier from the file, including a negative beyond value, is clamped to 0.
        return Math.max(0.0, result);
    }

    /**
     * Positional lookup for arrays such as spell_bar.slot_prices_valens. An index outside the
     * array, or a value that cannot be read as a long, returns defaultValue.
     */
    public static long getSystemArrayLong(String section, String key, int index, long defaultValue) {
        JsonElement sec = system().get(section);
        if (sec == null || !sec.isJsonObject()) return defaultValue;
        JsonElement array = sec.getAsJsonObject().get(key);
        if (array == null || !array.isJsonArray()) return defaultValue;
        JsonArray values = array.getAsJsonArray();
        if (index < 0 || index >= values.size()) return defaultValue;
        try { return values.get(index).getAsLong(); } catch (Exception e) { return defaultValue; }
    }
}
