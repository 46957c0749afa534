/*
 * Stores a spell book's tier and merged-book count in the stack tag, and derives the fusion
 * success chance and the transmutation XP from them. Tunable values come from the book_fusion
 * section of JsonConfigManager, with the constants here as fallbacks, and each read is clamped.
 * Tier and merged count never drop below 1, and the merged count falls back to the tier.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class SpellBookTierAndFusionRules {
    public static final String TAG_TIER = "CalnotiaRPGSpellBookTier";
    public static final String TAG_MERGED_BOOKS = "CalnotiaRPGSpellBookMergedBooks";
    public static final String SECTION = "book_fusion";
    static final int DEFAULT_MAX_TIER = 10;
    /** Multiplicateur d’XP par palier. */
    public static final double DEFAULT_XP_MULTIPLIER_PER_TIER = 1.3D;
    public static final double LEGACY_XP_MULTIPLIER_PER_TIER = 1.2D;
    static final double DEFAULT_MIN_SUCCESS_PERCENT = 1.0D;
    // Chance pour +1 -> +2 par rareté, puis perte par palier suivant.
    static final double[] DEFAULT_SUCCESS_TO_TIER_2 = {80.0D, 74.0D, 68.0D, 62.0D, 56.0D, 50.0D, 45.0D};
    /**
     * Indexed by rarity ordinal like the tier 2 row; an ordinal past the last entry reuses that
     * entry.
     */
    static final double[] DEFAULT_SUCCESS_DROP_PER_TIER = {2.0D, 2.5D, 3.0D, 3.5D, 4.0D, 4.5D, 5.0D};
    static final double[] LEGACY_SUCCESS_TO_TIER_2 = {90.0D, 85.0D, 80.0D, 75.0D, 70.0D, 65.0D, 62.0D};
    static final double[] LEGACY_SUCCESS_DROP_PER_TIER = {1.0D, 1.5D, 2.0D, 2.5D, 3.0D, 3.5D, 4.0D};

    private SpellBookTierAndFusionRules() {
    }

    /**
     * Each getter returns a clone, so a caller can edit the result without changing the shared
     * defaults.
     */
    public static double[] defaultSuccessToTier2() {
        return DEFAULT_SUCCESS_TO_TIER_2.clone();
    }

    public static double[] defaultSuccessDropPerTier() {
        return DEFAULT_SUCCESS_DROP_PER_TIER.clone();
    }

    public static double[] legacySuccessToTier2() {
        return LEGACY_SUCCESS_TO_TIER_2.clone();
    }

    public static double[] legacySuccessDropPerTier() {
        return LEGACY_SUCCESS_DROP_PER_TIER.clone();
    }

    /**
     * A missing tag or key gives 1, and stored values below 1 are raised to 1.
     */
    public static int getTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_TIER)) return Math.max(1, tag.m_128451_(TAG_TIER));
        return 1;
    }

    public static int getMergedBooks(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Without the merged tag, the tier stands in: tier 3 with no merged tag gives 3.
        if (tag != null && tag.m_128441_(TAG_MERGED_BOOKS)) return Math.max(1, tag.m_128451_(TAG_MERGED_BOOKS));
        return getTier(stack);
    }

    public static void setTierAndMergedBooks(ItemStack stack, int tier, int mergedBooks) {
        // Writes both keys together, each clamped to at least 1.
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TAG_TIER, Math.max(1, tier));
        tag.m_128405_(TAG_MERGED_BOOKS, Math.max(1, mergedBooks));
    }

    public static int getMaxTier() {
        // The config double is truncated, so 7.9 gives 7, and anything below 1 becomes 1.
        return Math.max(1, (int) JsonConfigManager.getSystemDouble(SECTION, "max_tier", DEFAULT_MAX_TIER));
    }

    public static double getXpMultiplierPerTier() {
        // Kept between 1.0 and 3.0, so higher tiers never lower the XP.
        return Math.max(1.0D, Math.min(3.0D, JsonConfigManager.getSystemDouble(SECTION, "xp_multiplier_per_tier",
                DEFAULT_XP_MULTIPLIER_PER_TIER)));
    }

    /**
     * The tier 2 rate for the rarity, minus one drop per tier above 2. With the first default row,
     * tier 5 gives 80 - 2 × 3 = 74; with the last row, tier 10 gives 45 - 5 × 8 = 5. The cap of
     * 100 applies first and the configured minimum (default 1) last, so the floor wins.
     */
    public static double getSuccessPercent(TooltipStyle.Rarity rarity, int targetTier) {
        // Tier 1 and tiers above getMaxTier return 0, not the minimum.
        if (targetTier < 2 || targetTier > getMaxTier()) return 0.0D;
        int rarityIndex = rarity.ordinal();
        double base = JsonConfigManager.getSystemNestedDouble(SECTION, "success_percent_to_tier_2", rarity.name(),
                DEFAULT_SUCCESS_TO_TIER_2[Math.min(rarityIndex, DEFAULT_SUCCESS_TO_TIER_2.length - 1)]);
        double drop = JsonConfigManager.getSystemNestedDouble(SECTION, "success_drop_per_tier", rarity.name(),
                DEFAULT_SUCCESS_DROP_PER_TIER[Math.min(rarityIndex, DEFAULT_SUCCESS_DROP_PER_TIER.length - 1)]);
        double minimum = JsonConfigManager.getSystemDouble(SECTION, "min_success_percent", DEFAULT_MIN_SUCCESS_PERCENT);
        double value = base - drop * (targetTier - 2);
        return Math.max(Math.max(0.0D, minimum), Math.min(100.0D, value));
    }

    public static int getSuccessPermille(TooltipStyle.Rarity rarity, int targetTier) {
        // Tenths of a percent, rounded: 74.0 gives 740.
        return (int) Math.round(getSuccessPercent(rarity, targetTier) * 10.0D);
    }

    public static String formatPercent(double percent) {
        long tenths = Math.round(percent * 10.0D);
        // One decimal with a comma: 12.34 rounds to 123 tenths and gives "12,3", while 50.0 gives
        // "50".
        return tenths % 10L == 0L ? Long.toString(tenths / 10L) : (tenths / 10L) + "," + Math.abs(tenths % 10L);
    }

    /** XP utilisée pour une transmutation, basée sur la rareté d’origine, le palier et les livres fusionnés. */
    public static long getTransmutationXp(ItemStack stack) {
        // A stack that is not a spell book is worth 0.
        if (!(stack.m_41720_() instanceof SpellBookItem book)) return 0L;
        return getTransmutationXp(book.getRarity(), getTier(stack), getMergedBooks(stack));
    }

    public static long getTransmutationXp(TooltipStyle.Rarity rarity, int tier, int mergedBooks) {
        long baseXp = SpellProgressionManager.getTransmutationXp(rarity);
        // Tier 1 keeps the base XP, and each further tier multiplies once more. With base 100,
        // tier 3, 4 merged books and the default 1.3: 100 × 4 × 1.69 = 676.
        double tierMultiplier = Math.pow(getXpMultiplierPerTier(), Math.max(0, tier - 1));
        // A merged count below 1 counts as 1, and the rounded result is kept non-negative.
        return Math.max(0L, Math.round(baseXp * (double) Math.max(1, mergedBooks) * tierMultiplier));
    }
}
