/*
 * Defines the Paladin spell that summons a light angel, as one shared instance.
 * addPaladinConfigDefaults writes the tunable values into the spell's JSON entry, and each getter
 * reads one back through num or whole and clamps it. The grimoire lines, the description and the
 * milestone text all call those same getters, so a change to a clamp changes every place the value
 * is shown. Casting calls LightAngelEntity.summon with this definition and the spell level, so the
 * summoned angel gets both.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.LightAngelEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Light Angel — Paladin: summons a light angel for a configurable duration.
 * Its stats are a percentage that grows with the spell level; check the
 * grimoire for the current value.
 */
public class LightAngelSpellDefinition extends PaladinSpellDefinition {

    /**
     * The only instance, because the constructor is private; the spell system and the summoned
     * entity share it.
     */
    public static final LightAngelSpellDefinition INSTANCE = new LightAngelSpellDefinition();

    public static final String ID = "light_angel";

    /**
     * Milestone effect IDs; they must match the values in getDefaultMilestones and the checks in
     * getMilestoneDescription, or the milestone text falls back to the parent class.
     */
    public static final String MILESTONE_GRACE  = "light_angel_grace";
    public static final String MILESTONE_TETHER = "light_angel_tether";

    private LightAngelSpellDefinition() {
        super(ID, 40, 4, 1200, 20, 0.0, 0.0, 4.0, 0.0, 0.0, 0.0,
                "cast_light_angel", false);
    }

    @Override public Item getSpellItem() { return ModItems.LIGHT_ANGEL_BOOK.get(); }
    @Override public double getDefaultXpMultiplier() { return 0.3; }

    // --- Config -------------------------------------------------------------

    @Override
    protected void addPaladinConfigDefaults(JsonObject entry) {
        // Each key must match the one its getter reads, and each getter repeats this default as
        // its fallback, so a changed default has to be edited in both places.
        entry.addProperty("stats_percent", 70.0);
        entry.addProperty("stats_percent_per_level", 0.5);
        entry.addProperty("duration_ticks", 600);             // 30s
        entry.addProperty("sword_ratio_percent", 100.0);
        entry.addProperty("sword_reach", 2.6);
        entry.addProperty("teleport_distance_blocks", 18.0);
        entry.addProperty("grace_interval_ticks", 240);
        entry.addProperty("grace_heal_base", 10.0);
        entry.addProperty("grace_heal_ratio_percent", 120.0);
        entry.addProperty("grace_range", 16.0);
        entry.addProperty("tether_absorb_percent", 20.0);
        entry.addProperty("pvp_damage_percent", 50.0);
    }

    /**
     * Adds the per-level bonus to the base and turns the percent into a fraction. For example, if
     * steps(spellLevel) gives 10 with the defaults: 70 + 10 × 0.5 = 75, which returns 0.75; a
     * config that drives the sum below 5 still returns 0.05.
     */
    public double getStatsFraction(int spellLevel) {
        double percent = num("stats_percent", 70.0)
                + steps(spellLevel) * num("stats_percent_per_level", 0.5);
        return Math.max(0.05, percent / 100.0);
    }

    /**
     * Each getter puts a floor under a bad config value: at least 40 ticks of duration, a reach of
     * 1 block, a teleport distance of 6 blocks and a grace interval of 20 ticks.
     */
    public int getDurationTicks() { return Math.max(40, whole("duration_ticks", 600)); }
    public double getSwordRatioPercent() { return Math.max(0.0, num("sword_ratio_percent", 100.0)); }
    public double getSwordReach() { return Math.max(1.0, num("sword_reach", 2.6)); }
    public double getTeleportDistance() { return Math.max(6.0, num("teleport_distance_blocks", 18.0)); }
    public int getGraceInterval() { return Math.max(20, whole("grace_interval_ticks", 240)); }
    public double getGraceHealBase() { return Math.max(0.0, num("grace_heal_base", 10.0)); }
    public double getGraceHealRatio() { return Math.max(0.0, num("grace_heal_ratio_percent", 120.0)); }
    public double getGraceRange() { return Math.max(2.0, num("grace_range", 16.0)); }
    /**
     * The tether share is held between 0 and 100 percent, so the absorbed part can never exceed
     * the whole.
     */
    public double getTetherAbsorbPercent() { return Math.max(0.0, Math.min(100.0, num("tether_absorb_percent", 20.0))); }
    /**
     * Converts the percent into a multiplier, so the default 50 becomes 0.5; a negative config
     * value gives 0.
     */
    public double getPvpDamageFactor() { return Math.max(0.0, num("pvp_damage_percent", 50.0) / 100.0); }

    // --- Milestones ----------------------------------------------------------

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels written as strings: grace unlocks at level 10 and tether at level
        // 20.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_GRACE);
        m.addProperty("20", MILESTONE_TETHER);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_GRACE.equals(effectId)) {
            // Ticks are divided by 20 to show seconds, so the default 240 ticks shows as 12.
            return milestone("grace", fmt(getGraceInterval() / 20.0),
                    fmt(getGraceHealBase()), fmt(getGraceHealRatio()));
        }
        if (MILESTONE_TETHER.equals(effectId)) {
            return milestone("tether", fmt(getTetherAbsorbPercent()));
        }
        // Any other effect ID is handled by PaladinSpellDefinition.
        return super.getMilestoneDescription(effectId);
    }

    // --- Grimoire -------------------------------------------------------------

    @Override
    protected void addPaladinGrimoireLines(List<Component> lines, int spellLevel) {
        // Shows the clamped fraction as a percent again and the duration in seconds (600 ticks
        // shows as 30). The per-level value is read raw, without a clamp.
        lines.add(line("stats", fmt(getStatsFraction(spellLevel) * 100.0),
                fmt(num("stats_percent_per_level", 0.5)), fmt(getDurationTicks() / 20.0)));
        lines.add(line("sword", fmt(getSwordRatioPercent())));
    }

    // --- Description ----------------------------------------------------------

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The only description argument is the angel's lifetime in seconds, and it does not depend
        // on the level.
        return new Object[]{ fmt(getDurationTicks() / 20.0) };
    }

    // --- Execution --------------------------------------------------------------

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity unused) {
        // The target parameter is ignored; the angel is placed around the caster by summon, which
        // gets the level so its stats can scale.
        LightAngelEntity.summon(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_144243_; }
    @Override public float getCastSoundVolume() { return 1.2F; }
    @Override public float getCastSoundPitch() { return 0.8F; }
}
