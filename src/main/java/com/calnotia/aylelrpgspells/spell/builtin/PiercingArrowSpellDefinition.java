/*
 * Defines the Archer's charged Piercing Arrow spell. It has no cast phase, so onCastComplete
 * passes the player, this definition and the level to ArcherSpellManager.startCharge. A later
 * press of the spell key calls ArcherSpellManager.release. The effect counts as sustained for as
 * long as ArcherSpellManager.isCharging reports true, and the definition declares that its
 * cooldown starts when that effect ends. Config getters clamp every tunable and turn a charge
 * fraction from 0 to 1 into damage factor, range and arrow scale by linear interpolation; the
 * grimoire and description text reuse those getters, so the displayed numbers match gameplay.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcherSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Archer — Flèche Perçante. Sort à CHARGE :
 *   - 0→100 % en {@code full_charge_ticks} ; dégâts minimaux à
 *     {@code min_charge_damage_percent} ; relâche automatique à {@code auto_release_ticks}.
 *   - La flèche traverse les cibles, avec une perte de dégâts par cible traversée.
 *   - Milestones : 10 = charge rapide ; 20 = Marque du Chasseur.
 */
public class PiercingArrowSpellDefinition extends ArcherSpellDefinition {

    /**
     * Single shared instance; the private constructor below prevents any other.
     */
    public static final PiercingArrowSpellDefinition INSTANCE = new PiercingArrowSpellDefinition();

    public static final String ID = "piercing_arrow";
    public static final String MILESTONE_QUICK_CHARGE = "quick_charge";
    public static final String MILESTONE_HUNTER_MARK = "hunter_mark";
    /**
     * Returned by getChannelAnimation, so this animation plays for the whole charge hold.
     */
    public static final String HOLD_ANIMATION = "hold_piercing_arrow";
    public static final String RELEASE_GESTURE = "cast_piercing_arrow_release";

    private PiercingArrowSpellDefinition() {}

    @Override public String getId() { return ID; }

    @Override public Item getSpellItem() { return ModItems.PIERCING_ARROW_BOOK.get(); }

    @Override protected int defaultCost() { return 40; }
    @Override protected int defaultCooldownTicks() { return 600; }

    // Pas d'animation de conjuration : la tenue de charge utilise l'animation de canalisation.
    @Override public int getCastDurationTicks() { return 0; }
    /**
     * An empty cast animation goes with the zero cast duration above: the spell goes straight from
     * the key press to onCastComplete and the charge.
     */
    @Override public String getDefaultCastAnimation() { return ""; }
    @Override public String getChannelAnimation() { return HOLD_ANIMATION; }
    @Override public String getCastHeldObject() { return "piercing_arrow"; }

    @Override public double getDefaultBaseDamage() { return 34.5; }
    @Override public double getDefaultRatioPercent() { return 276; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.2; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.2; }

    @Override public double getDefaultStandaloneBaseDamage() { return 11.5; }

    @Override public Map<String, Double> getLegacyDefaultValues() {
        // These keys match current defaults that differ: base damage 30 against 34.5, ratio 240
        // against 276, standalone 10 against 11.5.
        return Map.of("base_damage", 30.0, "ratio_percent", 240.0,
                "standalone_base_damage", 10.0);
    }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Every key written here is read back below through cfg or cfgInt with the same fallback,
        // so a missing key behaves exactly like the default.
        entry.addProperty("min_charge_damage_percent", 33.3);
        entry.addProperty("full_charge_ticks", 60);
        entry.addProperty("quick_full_charge_ticks", 40);
        entry.addProperty("auto_release_ticks", 120);
        entry.addProperty("min_range_blocks", 14.0);
        entry.addProperty("max_range_blocks", 30.0);
        entry.addProperty("arrow_speed_blocks_per_tick", 3.0);
        entry.addProperty("falloff_percent_per_target", 15.0);
        entry.addProperty("min_damage_percent", 40.0);
        entry.addProperty("charge_slow_percent", 30.0);
        entry.addProperty("hunter_mark_stacks", 2);
        entry.addProperty("max_visual_scale", 2.5);
    }

    /** Durée pour atteindre 100 % : {@code full_charge_ticks}, ou
     *  {@code quick_full_charge_ticks} avec le palier charge rapide. */
    public int getFullChargeTicks(int spellLevel) {
        // With the default milestones, quick_charge is mapped to level 10, which cuts the time to
        // full charge from 60 ticks (3 s) to 40 ticks (2 s).
        int base = hasMilestone(MILESTONE_QUICK_CHARGE, spellLevel)
                ? cfgInt("quick_full_charge_ticks", 40) : cfgInt("full_charge_ticks", 60);
        // Keeps at least one tick, so a zero or negative config value can never give a
        // non-positive charge duration.
        return Math.max(1, base);
    }
    public int getAutoReleaseTicks() {
        // Has a floor of 20 ticks (1 s), so auto-release can never come sooner than one second
        // into the charge.
        return Math.max(20, cfgInt("auto_release_ticks", 120));
    }
    public float getArrowSpeed() {
        // Has a floor of 0.5 blocks per tick, so the arrow always moves.
        return (float) Math.max(0.5, cfg("arrow_speed_blocks_per_tick", 3.0));
    }
    public double getFalloffPerTarget() {
        // Turns the percent into a fraction, 15 becoming 0.15. Only the lower bound is clamped, so
        // values above 100 pass through unchanged.
        return Math.max(0, cfg("falloff_percent_per_target", 15.0)) / 100.0;
    }
    public double getMinDamageFactor() {
        // Clamped to 0–100 before the division, so the factor stays within [0, 1]. The default 40
        // gives 0.4.
        return Math.max(0, Math.min(100, cfg("min_damage_percent", 40.0))) / 100.0;
    }
    public double getChargeSlowPercent() {
        return Math.max(0, Math.min(100, cfg("charge_slow_percent", 30.0)));
    }
    public int getHunterMarkStacks() { return Math.max(0, cfgInt("hunter_mark_stacks", 2)); }

    /** Facteur de dégâts au charge % (linéaire min_charge_damage → 100 %). */
    public double getDamageFactorAt(double charge) {
        double min = Math.max(0, Math.min(100, cfg("min_charge_damage_percent", 33.3))) / 100.0;
        // Linear in the clamped charge. With the default 33.3 %, a charge of 0 gives 0.333, a
        // charge of 0.5 gives 0.333 + 0.667 × 0.5 ≈ 0.667, and a charge of 1 gives 1.0.
        return min + (1.0 - min) * clamp(charge);
    }
    public double getRangeAt(double charge) {
        double min = Math.max(2, cfg("min_range_blocks", 14.0));
        // Forcing max ≥ min means the range never shrinks as charge grows. With defaults, a charge
        // of 0.5 gives 14 + 16 × 0.5 = 22 blocks.
        double max = Math.max(min, cfg("max_range_blocks", 30.0));
        return min + (max - min) * clamp(charge);
    }
    /** Échelle visuelle de la flèche : 1.0 → max_visual_scale. */
    public double getVisualScaleAt(double charge) {
        // The scale is capped to 1–6. With the default 2.5, a half charge gives 1.75 and a full
        // charge gives 2.5.
        double max = Math.max(1, Math.min(6, cfg("max_visual_scale", 2.5)));
        return 1.0 + (max - 1.0) * clamp(charge);
    }
    /**
     * Shared by the three interpolators, so a charge outside [0, 1] saturates at the end values.
     */
    private static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }

    // === Comportement de charge ===
    @Override public boolean startsCooldownOnEffectEnd() { return true; }
    @Override public boolean holdBarFills() { return true; }
    @Override public boolean isSustainedEffectActive(ServerPlayer player) {
        // The sustained state is delegated entirely to the charge tracked by ArcherSpellManager.
        return ArcherSpellManager.isCharging(player);
    }
    /** Touche du sort pendant la charge = relâche la flèche. */
    @Override public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        ArcherSpellManager.release(player);
    }
    /** Fin du cast : la charge démarre. */
    @Override public void onCastComplete(ServerPlayer player, int spellLevel) {
        ArcherSpellManager.startCharge(player, this, spellLevel);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // Keys are spell levels written as strings; values are the milestone ids tested by
        // hasMilestone.
        milestones.addProperty("10", MILESTONE_QUICK_CHARGE);
        milestones.addProperty("20", MILESTONE_HUNTER_MARK);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_QUICK_CHARGE.equals(effectId)) {
            // Shows the quick charge time in seconds (ticks / 20; 40 gives 2). It reads the raw
            // config value without the max(1) floor applied in getFullChargeTicks.
            return Component.m_237110_("spell.aylelrpgspells.piercing_arrow.milestone.quick_charge",
                    fmt(cfgInt("quick_full_charge_ticks", 40) / 20.0));
        }
        if (MILESTONE_HUNTER_MARK.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.piercing_arrow.milestone.hunter_mark",
                    getHunterMarkStacks());
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // The charge line shows the full charge time, the damage percent at zero charge (33.3),
        // and the range at zero and at full charge (14 and 30). The pierce line shows the loss per
        // target (15) and the damage floor (40).
        return List.of(
                Component.m_237110_("spell.aylelrpgspells.piercing_arrow.grimoire.charge",
                        fmt(getFullChargeTicks(spellLevel) / 20.0),
                        fmt(getDamageFactorAt(0.0) * 100),
                        fmt(getRangeAt(0.0)),
                        fmt(getRangeAt(1.0))),
                Component.m_237110_("spell.aylelrpgspells.piercing_arrow.grimoire.pierce",
                        fmt(getFalloffPerTarget() * 100),
                        fmt(getMinDamageFactor() * 100)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Arguments for the description text, in order: full charge seconds, slow percent while
        // charging, range at full charge.
        return new Object[]{fmt(getFullChargeTicks(spellLevel) / 20.0),
                fmt(getChargeSlowPercent()), fmt(getRangeAt(1.0))};
    }
}
