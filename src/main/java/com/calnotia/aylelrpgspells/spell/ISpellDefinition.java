/*
 * Describes one castable spell to the rest of the mod. A few abstract getters supply identity,
 * element, costs, timings and the cast callback; everything else has a default. Most tunable
 * values are read through JsonConfigManager by the spell's id and a key, with a matching
 * getDefault… method passed as the fallback argument, so a spell usually overrides only those
 * defaults and not the lookups. Level scaling goes through levelSteps, which makes level 1 the
 * unscaled base. Two static helpers turn a single "all charges full at" tick into a charge count
 * and a countdown, and the milestone methods turn effect ids unlocked at a level into tooltip
 * text.
 */
package com.calnotia.aylelrpgspells.spell;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public interface ISpellDefinition {

    String getId();

    String getNameKey();

    String getDescriptionKey();

    String getGrimoireDescriptionKey();

    SpellElementType getElement();

    int getManaCost();

    int getCastDurationTicks();

    int getCooldownTicks();

    /**
     * Number of charges a spell can store; chargesAvailable treats any value below 1 as 1.
     */
    default int getMaxCharges(int spellLevel) {
        return 1;
    }

    /**
     * Charges granted when the spell is first obtained; the default is a full stack from
     * getMaxCharges.
     */
    default int getInitialCharges(int spellLevel) {
        return getMaxCharges(spellLevel);
    }

    default boolean reportsKeyRelease(int spellLevel) {
        return false;
    }

    default boolean holdBarFills() {
        return false;
    }

    /**
     * Falls back to getCastAnimation, so a configured cast_animation also drives the channel
     * animation unless a spell overrides this method.
     */
    default String getChannelAnimation() {
        return getCastAnimation();
    }

    default String getCastHeldObject() {
        return null;
    }

    default int getCastHeldObjectLingerTicks() {
        return 0;
    }

    /**
     * Works out how many charges are ready now from the tick at which all charges will be full,
     * assuming each missing charge takes one cooldown to refill. A partly refilled charge counts
     * as missing. With max 3, cooldown 100 and 150 ticks left, missing is (150 + 99) / 100 = 2, so
     * 1 charge is ready; with 100 ticks left, 2 are ready. A single-charge spell has no charge
     * until the full tick.
     */
    static int chargesAvailable(ISpellDefinition spell, int spellLevel, long fullAtTick, long now) {
        int max = Math.max(1, spell.getMaxCharges(spellLevel));
        long left = fullAtTick - now;
        if (left <= 0) return max;
        if (max == 1) return 0;
        // A cooldown of zero or less is treated as 1 tick, so the division below never divides by
        // zero.
        long per = Math.max(1, spell.getCooldownTicks());
        // The product is widened to long so a large cooldown times the charge count cannot
        // overflow; this much time left means every charge is spent.
        if (left >= per * (long) max) return 0;
        long missing = (left + per - 1) / per;
        return (int) Math.max(0, max - missing);
    }

    /**
     * Ticks until the next charge returns, measured from the same full-at tick as
     * chargesAvailable. With cooldown 100 and 250 ticks left, the remainder gives 50. With exactly
     * 200 left, the remainder is 0, meaning a whole cooldown must still pass, so 100 is returned
     * instead. Returns 0 once all charges are full.
     */
    static long ticksToNextCharge(ISpellDefinition spell, long fullAtTick, long now) {
        long left = fullAtTick - now;
        if (left <= 0) return 0;
        long per = Math.max(1, spell.getCooldownTicks());
        long rest = left % per;
        return rest == 0 ? per : rest;
    }

    default boolean usesEndurance() {
        return false;
    }

    /**
     * Delegates to the no-argument form, so a spell that overrides only usesEndurance() gives the
     * same answer for every caster.
     */
    default boolean usesEndurance(Player caster) {
        return usesEndurance();
    }

    default double getDefaultBaseDamage() {
        return 0.0D;
    }

    default double getDefaultRatioPercent() {
        return 0.0D;
    }

    default double getDefaultBaseDamagePerLevel() {
        return 0.0D;
    }

    default double getDefaultRatioPercentPerLevel() {
        return 0.0D;
    }

    default double getDefaultStandaloneBaseDamage() {
        return 0.0D;
    }

    default boolean isDefaultPhysical() {
        return false;
    }

    default double getDefaultXpMultiplier() {
        return 1.0D;
    }

    default double getDefaultCastXp() {
        return 0.0D;
    }

    default double getDefaultMaxDurationTicksPerLevel() {
        return 0.0D;
    }

    default double getDefaultManaDrainReductionPerLevel() {
        return 0.0D;
    }

    default double getDefaultManaDrainMinAmount() {
        return 0.0D;
    }

    default double getDefaultSplashRadius() {
        return 0.0D;
    }

    default double getDefaultSplashDamagePercent() {
        return 0.0D;
    }

    default String getDefaultCastAnimation() {
        return "cast_channel";
    }

    default double getDefaultProjectileRange() {
        return 0.0D;
    }

    default double getDefaultProjectileRangePerLevel() {
        return 0.0D;
    }

    /**
     * Built-in school used as the fallback for the "school" config key; it follows
     * isDefaultPhysical.
     */
    default String getDefaultSchool() {
        return isDefaultPhysical()
                ? "physical"
                : "magic";
    }

    default String getLegacyDefaultSchool() {
        return null;
    }

    /**
     * Configured school string shared by isPhysical and isRanged.
     */
    private String school() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellString(
                getId(), "school", getDefaultSchool());
    }

    /**
     * "ranged" also counts as physical, so every ranged spell is physical too; the comparison
     * ignores case.
     */
    default boolean isPhysical() {
        String school = school();
        return "physical".equalsIgnoreCase(school)
                || "ranged".equalsIgnoreCase(school);
    }

    default boolean isRanged() {
        return "ranged".equalsIgnoreCase(school());
    }

    /**
     * Configured base damage plus the per-level bonus for each level above 1. Example: base 10,
     * per-level 2, level 5 gives 10 + 4 × 2 = 18.
     */
    default double getBaseDamage(int spellLevel) {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "base_damage", getDefaultBaseDamage())
                + levelSteps(spellLevel) * getBaseDamagePerLevel();
    }

    /**
     * Reads the per-level ratio straight from config under the same key that
     * getRatioPercentPerLevel uses.
     */
    default double getRatioPercent(int spellLevel) {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "ratio_percent", getDefaultRatioPercent())
                + levelSteps(spellLevel) * com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                        getId(), "ratio_percent_per_level", getDefaultRatioPercentPerLevel());
    }

    /**
     * Adds the same base_damage_per_level bonus as getBaseDamage; only the starting value comes
     * from the separate standalone_base_damage key.
     */
    default double getStandaloneDamage(int spellLevel) {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "standalone_base_damage",
                getDefaultStandaloneBaseDamage()) + levelSteps(spellLevel) * getBaseDamagePerLevel();
    }

    default double getBaseDamagePerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "base_damage_per_level",
                getDefaultBaseDamagePerLevel());
    }

    default double getRatioPercentPerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "ratio_percent_per_level",
                getDefaultRatioPercentPerLevel());
    }

    /**
     * Checks only the level-1 base and ratio, so a spell whose damage comes solely from per-level
     * bonuses reports false here.
     */
    default boolean dealsDamage() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "base_damage", getDefaultBaseDamage()) > 0.0D
                || com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(getId(), "ratio_percent", getDefaultRatioPercent()) > 0.0D;
    }

    /**
     * Uses the cast_time_ticks config value, falls back to getCastDurationTicks, and clamps the
     * result to at least 0.
     */
    default int getCastTimeTicks() {
        return Math.max(0, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellInt(
                getId(), "cast_time_ticks", getCastDurationTicks()));
    }

    default double getXpMultiplier() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "xp_multiplier", getDefaultXpMultiplier()));
    }

    default SortedMap<Integer, String> getMilestones() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellMilestones(getId());
    }

    default JsonObject getLegacyDefaultMilestones() {
        return null;
    }

    default Map<String, Double> getLegacyDefaultValues() {
        return java.util.Map.of();
    }

    /**
     * Wraps the single legacy map in a one-element list; a null or empty map yields an empty list.
     */
    default List<Map<String, Double>> getLegacyDefaultValueSets() {
        Map<String, Double> one = getLegacyDefaultValues();
        return (one == null || one.isEmpty()) ? List.of() : List.of(one);
    }

    default JsonObject getDefaultMilestones() {
        return new JsonObject();
    }

    /**
     * True if any milestone with this effect id unlocks at or below the given level. Because every
     * entry is scanned, an effect listed at several levels unlocks at the first of them.
     */
    default boolean hasMilestone(String effectId, int spellLevel) {
        for (Map.Entry<Integer, String> milestone : getMilestones().entrySet()) {
            if (milestone.getKey() <= spellLevel && effectId.equals(milestone.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Burn and stun put their durations into the text as seconds. Any other id uses a key built
     * from "spell.aylelrpgspells.milestone." plus the id, with no arguments.
     */
    default Component getMilestoneDescription(String effectId) {
        if (MILESTONE_BURN.equals(effectId)) {
            // Ticks are divided by 20 to give seconds, so 60 ticks shows as "3".
            String seconds = formatNumber(getBurnDurationTicks() / 20.0D);
            // When LevelingBridge reports loaded, the burn text also carries the per-second damage
            // percent; otherwise a standalone key with only the duration is used.
            return com.calnotia.aylelrpgspells.compat.LevelingBridge.isLoaded()
                    ? Component.m_237110_("spell.aylelrpgspells.milestone.burn",
                            seconds, formatNumber(getBurnDamagePercentPerSecond()))
                    : Component.m_237110_("spell.aylelrpgspells.milestone.burn_standalone", seconds);
        }
        if (MILESTONE_STUN.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.milestone.stun",
                    formatNumber(getStunDurationTicks() / 20.0D));
        }
        return Component.m_237115_("spell.aylelrpgspells.milestone." + effectId);
    }

    /**
     * Shortens numbers for tooltip text. Whole values drop their decimals (3.0 → "3"), values
     * exact to one decimal keep one (2.5 → "2.5"), and everything else is rounded to two (1/3 →
     * "0.33"). Locale.ROOT keeps the dot as the decimal separator whatever the default locale is.
     */
    private static String formatNumber(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        if (value * 10.0D == Math.rint(value * 10.0D)) {
            return String.format(java.util.Locale.ROOT, "%.1f", value);
        }
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    default int getDefaultBurnDurationTicks() {
        return 0;
    }

    default double getDefaultBurnDamagePercentPerSecond() {
        return 0.0D;
    }

    default int getBurnDurationTicks() {
        return Math.max(0, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellInt(
                getId(), "burn_duration_ticks", getDefaultBurnDurationTicks()));
    }

    default double getBurnDamagePercentPerSecond() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "burn_damage_percent_per_second", getDefaultBurnDamagePercentPerSecond()));
    }

    default int getDefaultStunDurationTicks() {
        return 0;
    }

    default int getStunDurationTicks() {
        return Math.max(0, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellInt(
                getId(), "stun_duration_ticks", getDefaultStunDurationTicks()));
    }

    default double getDefaultKnockbackStrength() {
        return 0.0D;
    }

    default double getKnockbackStrength() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "knockback_strength", getDefaultKnockbackStrength()));
    }

    default boolean isChanneled() {
        return false;
    }

    default int getDefaultChannelTickIntervalTicks() {
        return 0;
    }

    default double getDefaultChannelManaPercentPerTick() {
        return 0.0D;
    }

    default int getDefaultChannelNoTargetGraceTicks() {
        return 0;
    }

    /**
     * Clamped to at least 1 tick, so the built-in default of 0 still yields an interval of 1.
     */
    default int getChannelTickIntervalTicks() {
        return Math.max(1, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellInt(
                getId(), "channel_tick_interval_ticks", getDefaultChannelTickIntervalTicks()));
    }

    default double getChannelManaPercentPerTick() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "channel_mana_percent_per_tick", getDefaultChannelManaPercentPerTick()));
    }

    default int getChannelNoTargetGraceTicks() {
        return Math.max(0, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellInt(
                getId(), "channel_no_target_grace_ticks", getDefaultChannelNoTargetGraceTicks()));
    }

    default double getDefaultChannelLockAngleDegrees() {
        return 0.0D;
    }

    /**
     * Clamped into the range 0 to 90 degrees whatever the config holds.
     */
    default double getChannelLockAngleDegrees() {
        return Math.max(0.0D, Math.min(90.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "channel_lock_angle_degrees", getDefaultChannelLockAngleDegrees())));
    }

    default double getDefaultSecondaryBaseDamage() {
        return 0.0D;
    }

    default double getDefaultSecondaryRatioPercent() {
        return 0.0D;
    }

    default double getDefaultSecondaryBaseDamagePerLevel() {
        return 0.0D;
    }

    default double getDefaultSecondaryRatioPercentPerLevel() {
        return 0.0D;
    }

    /**
     * A spell is hybrid when either of its level-1 secondary values is positive; per-level
     * secondary bonuses alone do not make it hybrid.
     */
    default boolean isHybrid() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                        getId(), "secondary_base_damage", getDefaultSecondaryBaseDamage()) > 0.0D
                || com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                        getId(), "secondary_ratio_percent", getDefaultSecondaryRatioPercent()) > 0.0D;
    }

    /**
     * Uses the same level scaling as levelSteps, written out inline. The total is clamped so a
     * negative per-level value cannot push the damage below 0.
     */
    default double getSecondaryBaseDamage(int spellLevel) {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                        getId(), "secondary_base_damage", getDefaultSecondaryBaseDamage())
                + Math.max(0, spellLevel - 1) * getSecondaryBaseDamagePerLevel());
    }

    default double getSecondaryRatioPercent(int spellLevel) {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                        getId(), "secondary_ratio_percent", getDefaultSecondaryRatioPercent())
                + Math.max(0, spellLevel - 1) * getSecondaryRatioPercentPerLevel());
    }

    default double getSecondaryBaseDamagePerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "secondary_base_damage_per_level", getDefaultSecondaryBaseDamagePerLevel());
    }

    default double getSecondaryRatioPercentPerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "secondary_ratio_percent_per_level", getDefaultSecondaryRatioPercentPerLevel());
    }

    default List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of();
    }

    default String getSplashDescriptionKey() {
        return "spell.aylelrpgspells.grimoire.splash";
    }

    /**
     * Cast XP is the cooldown in seconds times the system-wide xp_per_cooldown_second value, whose
     * fallback is 1.0. A 100-tick cooldown therefore gives 5 XP at the fallback rate. A negative
     * cooldown or rate counts as 0.
     */
    default double getCastXp() {
        return (Math.max(0, getCooldownTicks()) / 20.0D) * Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSystemDouble(
                "xp_per_cooldown_second", 1.0D));
    }

    default double getSplashRadius() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "splash_radius", getDefaultSplashRadius()));
    }

    default double getSplashDamagePercent() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "splash_damage_percent", getDefaultSplashDamagePercent()));
    }

    /**
     * A base range of zero or less returns 0 before any scaling, so the per-level range never
     * gives a rangeless spell a range.
     */
    default double getProjectileRange(int spellLevel) {
        double base = com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "projectile_range", getDefaultProjectileRange());
        if (base <= 0.0D) {
            return 0.0D;
        }
        return base + levelSteps(spellLevel) * getProjectileRangePerLevel();
    }

    default double getProjectileRangePerLevel() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "projectile_range_per_level", getDefaultProjectileRangePerLevel()));
    }

    default String getCastAnimation() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellString(
                getId(), "cast_animation", getDefaultCastAnimation());
    }

    default void addSpecificConfigDefaults(JsonObject entry) {
    }

    /**
     * Counts the levels above 1 that earn per-level scaling: level 1 gives 0, level 5 gives 4, and
     * levels below 1 also give 0.
     */
    private static int levelSteps(int spellLevel) {
        return Math.max(0, spellLevel - 1);
    }

    int getHungerCost();

    Item getSpellItem();

    int getRequiredLevel();

    default int getManaDrainAmount() {
        return 0;
    }

    default int getManaDrainIntervalTicks() {
        return 0;
    }

    default int getHungerDrainAmount() {
        return 0;
    }

    default int getHungerDrainIntervalTicks() {
        return 0;
    }

    default int getMaxDurationTicks() {
        return 0;
    }

    /**
     * Effect ids that hasMilestone and getMilestoneDescription compare against the milestone map
     * values; only burn and stun have dedicated formatted text.
     */
    String MILESTONE_BURN = "burn";
    String MILESTONE_STUN = "stun";
    String MILESTONE_KNOCKBACK = "knockback";
    String MILESTONE_DISARM = "disarm";
    String MILESTONE_SILENCE = "silence";
    String MILESTONE_DISORIENT = "disorient";
    String MILESTONE_WARD = "ward";
    String MILESTONE_EXTRA_CHARGE = "extra_charge";
    String MILESTONE_GRAB = "grab";
    String MILESTONE_EXTRA_SKULLS = "extra_skulls";
    String MILESTONE_FEAR = "fear";
    String MILESTONE_SOUL_LANTERN = "soul_lantern";

    default boolean startsCooldownOnEffectEnd() {
        return false;
    }

    default boolean isSustainedEffectActive(ServerPlayer player) {
        return false;
    }

    default void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
    }

    default int getClientEffectCount() {
        return -1;
    }

    default int getClientSlotCounter() {
        return 0;
    }

    default boolean isClientSlotCounterFull() {
        return false;
    }

    /**
     * Adds the configured per-level ticks to the no-argument base duration, rounded to whole
     * ticks. Example: base 200, 10.5 per level, level 3 gives 200 + round(21) = 221. A base of
     * zero or less returns 0 at every level.
     */
    default int getMaxDurationTicks(int spellLevel) {
        int base = getMaxDurationTicks();
        if (base <= 0) {
            return 0;
        }
        return base + (int) Math.round(levelSteps(spellLevel) * getMaxDurationTicksPerLevel());
    }

    default double getMaxDurationTicksPerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "max_duration_ticks_per_level", getDefaultMaxDurationTicksPerLevel());
    }

    /**
     * The drain falls with level but never below a floor. Example: base 10, reduction 1.5, minimum
     * 4, level 5 gives max(4, 10 − 6) = 4, and higher levels stay at 4. The no-argument
     * getManaDrainAmount is the config fallback, and a base of zero or less returns 0.
     */
    default double getManaDrainAmount(int spellLevel) {
        double base = com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "mana_drain_amount", getManaDrainAmount());
        if (base <= 0.0D) {
            return 0.0D;
        }
        // The floor is capped at the base, so a configured minimum above the base cannot raise the
        // drain above it.
        double floor = Math.min(base, getManaDrainMinAmount());
        return Math.max(floor, base - levelSteps(spellLevel) * getManaDrainReductionPerLevel());
    }

    default double getManaDrainReductionPerLevel() {
        return com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "mana_drain_reduction_per_level", getDefaultManaDrainReductionPerLevel());
    }

    default double getManaDrainMinAmount() {
        return Math.max(0.0D, com.calnotia.aylelrpgspells.config.JsonConfigManager.getSpellDouble(
                getId(), "mana_drain_min_amount", getDefaultManaDrainMinAmount()));
    }

    default Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        return null;
    }

    default boolean onPressBeforeCast(ServerPlayer player, int spellLevel, int slotIndex) {
        return false;
    }

    /**
     * Defaults to the flat mana cost regardless of caster or level.
     */
    default double getResourceCost(ServerPlayer player, int spellLevel) {
        return getManaCost();
    }

    default Component getGrimoireCostLine() {
        return null;
    }

    void onCastComplete(ServerPlayer player, int spellLevel);

    default void onCastStart(ServerPlayer player, int spellLevel) {
    }

    default Object[] getDescriptionArgs() {
        return new Object[0];
    }

    /**
     * The level-aware form delegates to the level-free one unless a spell overrides it.
     */
    default Object[] getDescriptionArgs(int spellLevel) {
        return getDescriptionArgs();
    }

    default List<String> getExtraTooltipLines() {
        return List.of();
    }

    default ResourceLocation getIconTexture() {
        return null;
    }

    default void spawnImpactParticles(Level level, double x, double y, double z) {
    }

    default int getProjectileLifetimeTicks() {
        return 200;
    }

    default SoundEvent getCastSound() {
        return null;
    }

    default float getCastSoundVolume() {
        return 1.0F;
    }

    default float getCastSoundPitch() {
        return 1.0F;
    }

    default void spawnCastParticles(Level level, double x, double y, double z) {
    }

    default List<String> getAllowedCardIds() {
        return List.of();
    }
}
