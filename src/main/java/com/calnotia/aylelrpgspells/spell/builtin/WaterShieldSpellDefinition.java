/*
 * Defines the water shield spell as a single shared instance. It writes its tunable keys into a
 * config entry and reads them back through clamped getters. The casting itself is handed to
 * WaterMageSpellManager.castShield, which receives this instance so it can query those same
 * getters. Milestones are keyed by skill level 10 and 20, and the deeper milestone switches which
 * mana-percent key is read. Description and milestone texts are built from the same getters, so
 * the numbers shown match the ones used.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.WaterMageSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Bouclier d'eau : bouclier en % du mana maximum, declenche automatiquement sous un seuil de PV, avec onde repoussante. */
public class WaterShieldSpellDefinition extends MageElementalSpellDefinition {
    /**
     * The constructor is private, so this is the only instance and every caller reaches the spell
     * through it.
     */
    public static final WaterShieldSpellDefinition INSTANCE = new WaterShieldSpellDefinition();
    public static final String ID = "water_shield";
    /**
     * These ids must equal the values written by getDefaultMilestones, since
     * getMilestoneDescription and hasMilestone compare against them.
     */
    public static final String MILESTONE_RESSAC = "water_shield_ressac";
    public static final String MILESTONE_DEEPER = "water_shield_deeper";

    private WaterShieldSpellDefinition() {
        super(ID, SpellElementType.EAU, 20, 3, 1200, 0,
                8.0, 40.0, 4.0, 4.0, "cast_self_veil", false);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.WATER_SHIELD_BOOK.get();
    }

    @Override
    public List<String> getAllowedCardIds() {
        // Reuses the water bubble card list, so editing that list changes which cards allow both
        // spells.
        return WaterBubbleSpellDefinition.ALLOWED_CARD_IDS;
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("_comment_shield", "Bouclier en % du mana maximum du mage.");
        // Each default written here repeats the fallback passed to num or whole in the matching
        // getter; change both together.
        entry.addProperty("shield_max_mana_percent", 10.0d);
        entry.addProperty("shield_max_mana_percent_milestone", 15.0d);
        entry.addProperty("shield_duration_ticks", 160);
        entry.addProperty("auto_trigger_health_percent", 30.0d);
        entry.addProperty("wave_radius_blocks", 4.0d);
        entry.addProperty("wave_push_strength", 0.7d);
        entry.addProperty("ressac_slow_ticks", 40);
        entry.addProperty("ressac_slow_amplifier", 1);
    }

    public double getShieldManaPercent(int skillLevel) {
        // With the deeper milestone reached and default config this returns 15.0, otherwise 10.0.
        // Only a floor of 0 applies, so a configured 150 is returned as 150.
        return hasMilestone(MILESTONE_DEEPER, skillLevel)
                ? Math.max(0.0d, num("shield_max_mana_percent_milestone", 15.0d))
                : Math.max(0.0d, num("shield_max_mana_percent", 10.0d));
    }

    public int getShieldTicks() {
        // Clamped to 1..1200 ticks: a configured 0 gives 1 and 5000 gives 1200. The default of 160
        // ticks is shown as 8 seconds after the division by 20 in getDescriptionArgs.
        return Math.max(1, Math.min(1200, whole("shield_duration_ticks", 160)));
    }

    public double getAutoTriggerPercent() {
        // Kept within 0..100 so a configured value can never ask for more than full health.
        return Math.max(0.0d, Math.min(100.0d, num("auto_trigger_health_percent", 30.0d)));
    }

    public double getWaveRadius() {
        return Math.max(1.0d, Math.min(12.0d, num("wave_radius_blocks", 4.0d)));
    }

    public double getWavePushStrength() {
        return Math.max(0.0d, Math.min(3.0d, num("wave_push_strength", 0.7d)));
    }

    public int getRessacSlowTicks() {
        // Floored at 1 tick with no upper cap; the default of 40 is described as 2 seconds.
        return Math.max(1, whole("ressac_slow_ticks", 40));
    }

    public int getRessacSlowAmplifier() {
        return Math.max(0, Math.min(4, whole("ressac_slow_amplifier", 1)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_RESSAC);
        milestones.addProperty("20", MILESTONE_DEEPER);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_RESSAC.equals(effectId)) {
            // Converts ticks to seconds for display: the default of 40 ticks becomes "2".
            return milestone("ressac", fmt(getRessacSlowTicks() / 20.0d));
        }
        if (MILESTONE_DEEPER.equals(effectId)) {
            return milestone("deeper", fmt(num("shield_max_mana_percent_milestone", 15.0d)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int skillLevel) {
        // Position in this array fixes which description argument each value fills: trigger health
        // percent, shield percent for this level, duration in seconds, then wave radius.
        return new Object[]{ fmt(getAutoTriggerPercent()), fmt(getShieldManaPercent(skillLevel)),
                fmt(getShieldTicks() / 20.0d), fmt(getWaveRadius()) };
    }

    @Override
    protected void cast(ServerPlayer player, int skillLevel, LivingEntity target) {
        // The shield, trigger and wave behaviour all live in the manager; this class only supplies
        // its settings.
        WaterMageSpellManager.castShield(player, this, skillLevel);
    }
}
