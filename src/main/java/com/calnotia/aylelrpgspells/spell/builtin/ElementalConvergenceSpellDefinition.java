/*
 * Defines the arcane convergence spell as one shared instance. It hands fixed damage defaults to
 * the parent class, writes its own config keys and reads them back through clamped getters. When a
 * target is chosen, ElementalSpellManager starts the convergence for the cast duration. The later
 * cast passes the player, this definition, the level and the target to the same manager. Milestone
 * levels map to ids whose descriptions are built from the current config values.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Convergence élémentaire : une fois la cible choisie, la convergence démarre puis le sort
 * est lancé via ElementalSpellManager.
 *
 * Bonus de dégâts par charge (défaut +20%).
 *
 * Libération configurable :
 * - seuil minimal de charges (défaut 4) + % de ratio par seconde
 * - durée (s) + largeur (en blocs)
 */
public class ElementalConvergenceSpellDefinition extends MageElementalSpellDefinition {

    /**
     * The constructor is private, so this is the only instance; ID is the first value passed to
     * the parent constructor.
     */
    public static final ElementalConvergenceSpellDefinition INSTANCE = new ElementalConvergenceSpellDefinition();
    public static final String ID = "elemental_convergence";

    public static final String MILESTONE_PIERCE = "convergence_pierce";
    /** Libération (seuil par défaut : 4 charges). */
    public static final String MILESTONE_LIBERATION = "convergence_liberation";

    /**
     * Holds values used only by the constructor below; its private constructor keeps the holder
     * from being instantiated.
     */
    private static final class ConvergenceDefaults {

        static final double BASE = 22.0;
        static final double RATIO = 150.0;
        static final double STANDALONE = 11.0;

        private ConvergenceDefaults() {
        }
    }

    /**
     * Used only by getLegacyDefaultMilestones, where it takes the level-20 slot that liberation
     * holds in the current defaults.
     */
    private static final String LEGACY_MILESTONE_FAST_RECHARGE = "convergence_fast_recharge";

    private ElementalConvergenceSpellDefinition() {
        super(ID, SpellElementType.ARCANE, 35, 3, 400, 20,
                ConvergenceDefaults.BASE, ConvergenceDefaults.RATIO, ConvergenceDefaults.STANDALONE, 24.0,
                "cast_convergence", true);
    }

    @Override
    public Item getSpellItem() { return ModItems.ELEMENTAL_CONVERGENCE_BOOK.get(); }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Each default written here equals the fallback its getter passes to num or whole, so a
        // missing key and a fresh config give the same value.
        entry.addProperty("damage_percent_per_charge", 20.0);
        entry.addProperty("liberation_min_charges", 4);
        entry.addProperty("liberation_ratio_percent_per_second", 10.0);
        entry.addProperty("liberation_duration_seconds", 3);
        entry.addProperty("liberation_width_blocks", 1.0);
    }

    public double getPercentPerCharge() { return Math.max(0.0, num("damage_percent_per_charge", 20.0)); }
    /**
     * Floors at 1, so a configured 0 or a negative count still needs at least one charge.
     */
    public int getLiberationMinCharges() { return Math.max(1, whole("liberation_min_charges", 4)); }
    public double getLiberationRatioPercent() { return Math.max(0.0, num("liberation_ratio_percent_per_second", 10.0)); }
    /**
     * Clamped to 1..10 seconds: a configured 15 yields 10, and 0 yields 1.
     */
    public int getLiberationSeconds() { return Math.max(1, Math.min(10, whole("liberation_duration_seconds", 3))); }
    /**
     * Clamped to 0.3..4.0 blocks: 0.1 becomes 0.3, and 6 becomes 4.0.
     */
    public double getLiberationWidth() { return Math.max(0.3, Math.min(4.0, num("liberation_width_blocks", 1.0))); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // Keys are spell levels written as strings: level 10 maps to pierce and level 20 to
        // liberation.
        m.addProperty("10", MILESTONE_PIERCE);
        m.addProperty("20", MILESTONE_LIBERATION);
        return m;
    }

    /** Paliers par défaut des anciennes configurations. */
    @Override
    public JsonObject getLegacyDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_PIERCE);
        m.addProperty("20", LEGACY_MILESTONE_FAST_RECHARGE);
        return m;
    }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 20.7,
                "ratio_percent", 138.0,
                "standalone_base_damage", 10.35);
    }

    @Override
    public Component getMilestoneDescription(String milestoneId) {
        if (MILESTONE_PIERCE.equals(milestoneId)) {
            return milestone("pierce");
        }
        // The liberation text gets its arguments in this order: minimum charges, formatted ratio
        // percent per second, then duration in seconds. Any other id falls through to the parent.
        if (MILESTONE_LIBERATION.equals(milestoneId)) {
            return milestone("liberation",
                    getLiberationMinCharges(), fmt(getLiberationRatioPercent()),
                    getLiberationSeconds());
        }
        return super.getMilestoneDescription(milestoneId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] { fmt(getPercentPerCharge()), fmt(getProjectileRange(spellLevel)) };
    }

    @Override
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Runs before cast and gives the manager only the cast duration in ticks, not the level or
        // the target.
        ElementalSpellManager.startConvergence(player, getCastDurationTicks());
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Passes this definition along with the spell level and the target.
        ElementalSpellManager.castConvergence(player, this, spellLevel, target);
    }

    @Override
    public SoundEvent getCastSound() { return SoundEvents.f_276532_; }

    @Override
    public float getCastSoundVolume() { return 1.0F; }

    @Override
    public float getCastSoundPitch() { return 1.3F; }
}
