/*
 * Defines the Assassin-only poisoning spell directly on ISpellDefinition, reading every value from
 * the "poisoning" section of JsonConfigManager. Before the cast, getCastBlockedMessage hands the
 * target preparation to PoisoningManager.prepare. After the 20-tick cast, onCastComplete passes
 * the player, this definition and the level to PoisoningManager.onCastComplete. Clamped getters
 * give that manager the reach, DoT, food-window and bait tuning, and the same getters feed the
 * milestone, grimoire and description text through the local fmt.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.PoisoningManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Empoisonnement (Assassin). PHYSIQUE (Endurance). Vise un joueur ({@code reach_blocks})
 * ou un coffre/tonneau ({@code chest_reach_blocks}) ; l'aliment choisi dans la fenêtre
 * ({@code window_timeout_ticks}) est empoisonné : morsure puis DoT. Sur les monstres,
 * un appât lancé attire et immobilise.
 * Paliers : 10 second_dose (2 aliments par cast) ; 20 agony (soins reçus réduits de
 * agony_heal_reduction_percent %).
 */
public class PoisoningSpellDefinition implements ISpellDefinition {

    /**
     * Single shared instance; the private constructor keeps it unique.
     */
    public static final PoisoningSpellDefinition INSTANCE = new PoisoningSpellDefinition();

    public static final String ID = "poisoning";
    public static final String MILESTONE_SECOND_DOSE = "second_dose";
    public static final String MILESTONE_AGONY = "agony";

    /**
     * Returned by getAllowedCardIds, so only the "assassin" card id is listed as allowed.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    private PoisoningSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.poisoning.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.poisoning.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.poisoning.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.POISONING_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }
    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }
    /**
     * Cost and cooldown are read straight from config with these fallbacks and, unlike the getters
     * below, have no clamp.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt("poisoning", "mana_cost", 25); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt("poisoning", "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt("poisoning", "cooldown_ticks", 600); }
    /**
     * 20 ticks, i.e. one second of casting before onCastComplete.
     */
    @Override public int getCastDurationTicks() { return 20; }
    @Override public String getDefaultCastAnimation() { return "cast_thief_pickpocket"; }

    @Override public double getDefaultBaseDamage() { return 4.6; }
    @Override public double getDefaultRatioPercent() { return 46; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.05; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.05; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.7; }
    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }
    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.poisoning.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/poisoning.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Keys starting with _comment_ only hold explanatory text in the generated config; no
        // getter in this class reads them.
        entry.addProperty("_comment_reach",
                "Portee pour viser un joueur (reach_blocks) ou un coffre/tonneau (chest_reach_blocks).");
        // These defaults sit inside the getter clamps: 3 lies within 1.5–6 for players, and 4.5
        // lies within 1.5–8 for chests.
        entry.addProperty("reach_blocks", 3.0);
        entry.addProperty("chest_reach_blocks", 4.5);
        entry.addProperty("_comment_poison",
                "Quand l'aliment est mange : la morsure (base_damage + ratio_percent % de la puissance "
                + "physique, reduite par l'armure physique), puis dot_percent_per_second % de la "
                + "puissance physique par seconde (+ dot_percent_per_second_per_level par niveau au-dela "
                + "du 1er) pendant dot_duration_ticks (20 ticks = 1 s, reduits par la resistance aux "
                + "alterations). La puissance est celle de l'Assassin au moment ou il empoisonne. "
                + "agony_heal_reduction_percent : soins recus en moins au palier 20.");
        entry.addProperty("dot_percent_per_second", 15.0);
        entry.addProperty("dot_percent_per_second_per_level", 0.02);
        entry.addProperty("dot_duration_ticks", 200);
        entry.addProperty("agony_heal_reduction_percent", 50.0);
        entry.addProperty("_comment_window", "Temps laisse pour choisir l'aliment dans la fenetre (20 ticks = 1 s).");
        // 600 ticks gives 30 s to pick the food; getWindowTimeoutTicks never returns less than 100
        // ticks (5 s).
        entry.addProperty("window_timeout_ticks", 600);
        entry.addProperty("_comment_bait",
                "Appat lance sur les monstres : il attire, a bait_lure_radius_blocks blocs, le plus "
                + "proche monstre qui perd le duel Larcin contre Vigilance ; il disparait apres "
                + "bait_lifetime_ticks. Le monstre qui le mange reste immobile bait_stun_ticks "
                + "(jamais un boss).");
        // The bait defaults are read back by the getBait* accessors, which clamp each value.
        entry.addProperty("bait_lure_radius_blocks", 10.0);
        entry.addProperty("bait_lifetime_ticks", 200);
        entry.addProperty("bait_stun_ticks", 40);
        entry.addProperty("bait_throw_speed", 0.9);
    }

    // ==================== MILESTONES ====================

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_SECOND_DOSE);   // 2 doses
        milestones.addProperty("20", MILESTONE_AGONY);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The second-dose text takes no arguments, because the dose count is fixed at 2 in
        // getDosesPerCast.
        if (MILESTONE_SECOND_DOSE.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.poisoning.milestone.second_dose");
        }
        if (MILESTONE_AGONY.equals(effectId)) {
            // Uses the clamped 0–100 percent, so the text matches the reduction actually applied.
            return Component.m_237110_("spell.aylelrpgspells.poisoning.milestone.agony",
                    fmt(getAgonyHealReductionPercent()));
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Shows the DoT percent per second at this level, the DoT duration in seconds (200 ticks
        // gives 10) and the bait lure radius.
        return List.of(Component.m_237110_("spell.aylelrpgspells.poisoning.grimoire.stats",
                fmt(getDotPercentPerSecond(spellLevel)), fmt(getDotDurationTicks() / 20.0),
                fmt(getBaitLureRadius())));
    }

    // Sans niveau : arguments de description au niveau 1.
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Arguments for the description text, in order: player reach, DoT percent at this level,
        // DoT seconds, lure radius.
        return new Object[]{fmt(getReach()), fmt(getDotPercentPerSecond(spellLevel)),
                fmt(getDotDurationTicks() / 20.0), fmt(getBaitLureRadius())};
    }

    private static String fmt(double value) {
        // Whole numbers print with no decimals (3.0 gives "3"). Values exact to the tenth print
        // one decimal (4.5 gives "4.5"). Everything else prints two decimals (15.02 gives
        // "15.02"). Locale.ROOT keeps the decimal point independent of the server locale.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10.0 == Math.rint(value * 10.0)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // ==================== CONFIG RUNTIME ====================

    private double cfg(String key, double fallback) {
        // The section name equals ID, so every tunable lives under the same spell entry as the
        // cost and cooldown keys.
        return JsonConfigManager.getSpellDouble("poisoning", key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt("poisoning", key, fallback);
    }

    /**
     * Player reach is clamped to 1.5–6 blocks and chest reach to 1.5–8, so even a bad config keeps
     * targeting at close range.
     */
    public double getReach() { return Math.max(1.5, Math.min(6.0, cfg("reach_blocks", 3.0))); }
    public double getChestReach() { return Math.max(1.5, Math.min(8.0, cfg("chest_reach_blocks", 4.5))); }
    /**
     * Has a floor of 20 ticks, so the DoT always lasts at least one second.
     */
    public int getDotDurationTicks() { return Math.max(20, cfgInt("dot_duration_ticks", 200)); }
    public double getAgonyHealReductionPercent() {
        return Math.max(0.0, Math.min(100.0, cfg("agony_heal_reduction_percent", 50.0)));
    }
    public int getWindowTimeoutTicks() { return Math.max(100, cfgInt("window_timeout_ticks", 600)); }
    public double getBaitLureRadius() { return Math.max(1.0, Math.min(32.0, cfg("bait_lure_radius_blocks", 10.0))); }
    public int getBaitLifetimeTicks() { return Math.max(20, cfgInt("bait_lifetime_ticks", 200)); }
    /**
     * Zero is allowed here, which leaves a monster that eats the bait with no immobilisation.
     */
    public int getBaitStunTicks() { return Math.max(0, cfgInt("bait_stun_ticks", 40)); }
    /**
     * Throw speed is clamped to 0.2–2.5.
     */
    public double getBaitThrowSpeed() { return Math.max(0.2, Math.min(2.5, cfg("bait_throw_speed", 0.9))); }

    /** DoT /s = % de la puissance physique de l'Assassin (base % + (niv-1) × %/niv). */
    public double getDotPercentPerSecond(int spellLevel) {
        // Level 1 or below adds nothing; level 11 gives 15 + 0.02 × 10 = 15.2. A total below zero
        // is clamped to 0.
        return Math.max(0.0, cfg("dot_percent_per_second", 15.0)
                + cfg("dot_percent_per_second_per_level", 0.02) * Math.max(0, spellLevel - 1));
    }

    /** Palier 10 — 2 aliments empoisonnés par cast. */
    public int getDosesPerCast(int spellLevel) {
        // With the default milestones, level 10 and above gives 2 poisoned foods per cast;
        // otherwise 1.
        return hasMilestone(MILESTONE_SECOND_DOSE, spellLevel) ? 2 : 1;
    }

    // ==================== CAST ====================

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // La préparation de la cible par PoisoningManager décide si le lancement est bloqué.
        return PoisoningManager.prepare(player, this);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // All effects of the cast are left to PoisoningManager, which receives this definition to
        // read the getters above.
        PoisoningManager.onCastComplete(player, this, spellLevel);
    }
}
