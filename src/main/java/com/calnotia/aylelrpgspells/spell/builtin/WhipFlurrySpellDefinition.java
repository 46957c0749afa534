/*
 * Defines the Whip Flurry spell as one shared instance that reports its costs, damage defaults and
 * display keys. It reads its lash count, timing and fan shape from the spell's JSON config and
 * clamps each value into a usable range. addSpecificConfigDefaults writes the same keys the
 * getters later read, so renaming a key in one place means renaming it in the other. The strike
 * count links the milestone table to execution: the level-10 extra_strike entry adds one lash, and
 * that number drives both the grimoire text and the gesture chosen at cast time. Casting only
 * picks a gesture and passes the lash count to WhipFlurryEntity, which runs the strikes.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.entity.WhipFlurryEntity;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * WHIP FLURRY spell: a quick burst of whip-lashes the user unfurls in front of
 * themselves - 3 lashes by default, one more with the level-10
 * {@link #MILESTONE_EXTRA_STRIKE} milestone. Each lash covers a short-range fan;
 * the final lash is a knockback finisher.
 *
 * <p>All numeric parameters and the milestone entries are read from the spell
 * config.
 */
public class WhipFlurrySpellDefinition implements ISpellDefinition {

    /**
     * This is the only instance: the constructor is private, so every caller shares this object
     * and its config-backed getters.
     */
    public static final WhipFlurrySpellDefinition INSTANCE = new WhipFlurrySpellDefinition();
    /**
     * Used as the config section name in every JsonConfigManager lookup below and as the icon file
     * name.
     */
    public static final String ID = "whip_flurry";

    /** Grimoire pages on the Adventurer card. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("adventurer");

    /** Level-10 milestone: unfurl one more lash. */
    public static final String MILESTONE_EXTRA_STRIKE = "extra_strike";

    /**
     * Gesture names broadcast at cast time: GESTURE_4 for four or more lashes, GESTURE_3
     * otherwise. GESTURE_3 is also the default cast animation.
     */
    public static final String GESTURE_3 = "cast_whip_flurry_3";
    public static final String GESTURE_4 = "cast_whip_flurry_4";

    /**
     * These fallbacks apply when the config lacks a key, and addSpecificConfigDefaults also writes
     * each of them into new config entries.
     */
    private static final int DEFAULT_STRIKES = 3;
    /**
     * Ticks between lashes; getStrikeIntervalTicks never returns less than 5, even if the config
     * asks for fewer.
     */
    private static final int DEFAULT_STRIKE_INTERVAL = 7;
    private static final double DEFAULT_RANGE = 5.0;
    private static final double DEFAULT_FAN_ANGLE = 70.0;
    private static final double DEFAULT_FINISHER_KNOCKBACK = 1.0;
    private static final boolean DEFAULT_KNOCKS_BOSSES = false;
    private static final double DEFAULT_FAN_VERTICAL = 1.5;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.whip_flurry.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.whip_flurry.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.whip_flurry.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    @Override public Item getSpellItem() { return ModItems.WHIP_FLURRY_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    /** Physique always costs endurance. */
    @Override public boolean usesEndurance() { return true; }

    /**
     * Read from config as is, with fallback 15 and no clamping.
     */
    @Override public int getManaCost() {
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 15);
    }

    @Override public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2);
    }

    @Override public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 200);
    }

    /** No wind-up. */
    @Override public int getCastDurationTicks() { return 0; }

    @Override public double getDefaultBaseDamage() { return 3.52; }
    @Override public double getDefaultRatioPercent() { return 30.8; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 2.64; }
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 4.4, "ratio_percent", 38.5, "standalone_base_damage", 3.3);
    }
    @Override public boolean isDefaultPhysical() { return true; }
    @Override public double getDefaultXpMultiplier() { return 0.4; }
    @Override public String getDefaultCastAnimation() { return GESTURE_3; }

    // ==================== Whip Flurry-specific config ====================

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("strike_count", DEFAULT_STRIKES);
        entry.addProperty("strike_interval_ticks", DEFAULT_STRIKE_INTERVAL);
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("fan_angle_degrees", DEFAULT_FAN_ANGLE);
        entry.addProperty("fan_vertical_tolerance_blocks", DEFAULT_FAN_VERTICAL);
        entry.addProperty("finisher_knockback_strength", DEFAULT_FINISHER_KNOCKBACK);
        entry.addProperty("finisher_knocks_bosses", DEFAULT_KNOCKS_BOSSES);
    }

    /** Configured count (3 by default), plus one once the extra-strike milestone is unlocked. */
    public int getStrikeCount(int spellLevel) {
        // The configured base is raised to at least 1 before the milestone bonus is added. A
        // config of 0 therefore gives 1 lash, or 2 once extra_strike is unlocked, and the defaults
        // give 3, then 4.
        int base = Math.max(1, JsonConfigManager.getSpellInt(ID, "strike_count", DEFAULT_STRIKES));
        int bonus = hasMilestone(MILESTONE_EXTRA_STRIKE, spellLevel) ? 1 : 0;
        return base + bonus;
    }

    public int getStrikeIntervalTicks() {
        return Math.max(5, JsonConfigManager.getSpellInt(ID, "strike_interval_ticks", DEFAULT_STRIKE_INTERVAL));
    }

    /**
     * Clamped to 0.25–4.0 blocks: a config of 10 yields 4.0 and a config of 0 yields 0.25.
     */
    public double getFanVerticalTolerance() {
        double v = JsonConfigManager.getSpellDouble(ID, "fan_vertical_tolerance_blocks", DEFAULT_FAN_VERTICAL);
        return Math.max(0.25, Math.min(4.0, v));
    }

    public double getRange() {
        // Never below 1 block; a missing key gives 5.0.
        return Math.max(1.0, JsonConfigManager.getSpellDouble(ID, "range_blocks", DEFAULT_RANGE));
    }

    /**
     * Clamped to 10–180 degrees, so the fan is never narrower than 10 or wider than 180, whatever
     * the config holds.
     */
    public double getFanAngleDegrees() {
        return Math.max(10.0, Math.min(180.0,
                JsonConfigManager.getSpellDouble(ID, "fan_angle_degrees", DEFAULT_FAN_ANGLE)));
    }

    public double getFinisherKnockbackStrength() {
        // Negative config values become 0.0.
        return Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "finisher_knockback_strength",
                DEFAULT_FINISHER_KNOCKBACK));
    }

    public boolean finisherKnocksBosses() {
        // Read as is, with default false; no clamping applies to a boolean.
        return JsonConfigManager.getSpellBoolean(ID, "finisher_knocks_bosses", DEFAULT_KNOCKS_BOSSES);
    }

    // ==================== Milestones ====================

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings. Level 10 unlocks the extra lash that
        // getStrikeCount counts, and level 20 maps to the knockback entry, which this class only
        // describes.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_STRIKE);
        milestones.addProperty("20", "knockback");
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_STRIKE.equals(effectId)) {
            // The total comes from the configured base alone, not the caster's level, so the text
            // always shows the count after unlocking: 3 + 1 = 4 with defaults.
            int total = Math.max(1, JsonConfigManager.getSpellInt(ID, "strike_count", DEFAULT_STRIKES)) + 1;
            return Component.m_237110_("spell.aylelrpgspells.whip_flurry.milestone.extra_strike", total);
        }
        if ("knockback".equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.whip_flurry.milestone.knockback");
        }
        // Any other id falls back to the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The duration shown is lashes times interval in ticks, divided by 20 to get seconds. For
        // example, 4 lashes at 7 ticks give 28 / 20.0 = 1.4, shown as "1.4"; the integer product
        // is taken before the double division.
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.whip_flurry.grimoire.strikes",
                        getStrikeCount(spellLevel), fmt(getStrikeCount(spellLevel) * getStrikeIntervalTicks() / 20.0)),
                Component.m_237110_("spell.aylelrpgspells.whip_flurry.grimoire.fan",
                        fmt(getRange()), fmt(getFanAngleDegrees()))
        );
    }

    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Arguments for the description text, in order: lash count at this level, range and fan
        // angle, each formatted by fmt.
        return new Object[]{ getStrikeCount(spellLevel), fmt(getRange()), fmt(getFanAngleDegrees()) };
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals, so 5.0 becomes "5" and 70.0 becomes "70". Other
        // values get one decimal, and Locale.ROOT keeps the separator a dot.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    // ==================== Execution ====================

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        Level level = player.m_9236_();
        // Nothing below runs when level.m_5776_() is true, so in that case no gesture is sent and
        // no entity is started.
        if (level.m_5776_()) return;
        // Computed once and passed to both the gesture choice and the entity, so the animation and
        // the lashes dealt agree.
        int strikes = getStrikeCount(spellLevel);
        // Any count of 4 or more, such as 5 from a raised config, uses the four-lash gesture.
        SpellCastManager.broadcastGesture(player, strikes >= 4 ? GESTURE_4 : GESTURE_3);

        // Hand off to the Whip Flurry entity, which runs the strikes from here on.
        WhipFlurryEntity.start(player, this, spellLevel, strikes);
    }

    // ==================== Visual / animation hooks ====================

    @Override public List<String> getExtraTooltipLines() {
        // A single translation key for the class-restriction tooltip line.
        return List.of("spell.aylelrpgspells.whip_flurry.tooltip.classes");
    }
    /**
     * Icon path is {@code textures/spells/whip_flurry.png}.
     */
    @Override public ResourceLocation getIconTexture() {
        // The path is built from ID, so changing the spell id also changes the texture path it
        // expects.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/" + ID + ".png");
    }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * Private so that INSTANCE stays the only object.
     */
    private WhipFlurrySpellDefinition() {}
}
