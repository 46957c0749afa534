/*
 * Defines Michael's Spear as one shared paladin spell definition that writes its config defaults,
 * reads them back through clamped accessors, and picks the zone radius and duration by whether the
 * caster's spell level has reached a milestone. Targeting and casting are handed to
 * PaladinSpellManager, which gets this instance and the spell level so it can read the fall time,
 * heal pulse, radius and duration from the accessors below.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.PaladinSpellManager;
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
 * Michael's Spear: a paladin spell whose impact splashes and leaves a
 * zone of light behind that heals on a regular pulse while it lasts.
 *
 * <h3>Milestones</h3>
 * <ul>
 *   <li>lvl 10: the zone lasts longer.</li>
 *   <li>lvl 20: the splash and zone use a wider radius.</li>
 * </ul>
 */
public class MichaelSpearSpellDefinition extends PaladinSpellDefinition {

    /**
     * The only instance, because the constructor is private; callers share it and must not keep
     * per-cast state here.
     */
    public static final MichaelSpearSpellDefinition INSTANCE = new MichaelSpearSpellDefinition();
    public static final String ID = "michael_spear";

    public static final String MILESTONE_LONG = "michael_spear_long";
    public static final String MILESTONE_WIDE = "michael_spear_wide";

    private MichaelSpearSpellDefinition() {
        super(ID, 50, 5, 2400, 40, 30.0, 350.0, 20.0,
                25.0, 20.0, 250.0, "cast_michael_spear", true);
    }

    @Override public Item getSpellItem() { return ModItems.MICHAEL_SPEAR_BOOK.get(); }

    // --- the splash ---
    @Override public double getDefaultSplashRadius()        { return 5.0; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }
    @Override public double getDefaultXpMultiplier()        { return 0.5; }

    @Override public String getSplashDescriptionKey() {
        return "spell.aylelrpgspells.grimoire.zone";
    }
    @Override protected String getHealLineKey() {
        return "spell.aylelrpgspells.paladin.grimoire.heal_impact";
    }

    @Override protected void addPaladinConfigDefaults(JsonObject e) {
        // Each key written here is read back below with the same default as its fallback, so a
        // missing config entry and a fresh config behave alike.
        e.addProperty("fall_ticks", 9);

        // Radius used once the wide milestone is reached.
        e.addProperty("wide_radius", 7.0);

        // The zone itself.
        e.addProperty("zone_duration_ticks", 160);
        e.addProperty("long_zone_duration_ticks", 240); // lvl 10

        // Zone heal pulse: flat + percent ratio, every pulse interval.
        e.addProperty("zone_heal_base", 2.0);
        e.addProperty("zone_heal_ratio_percent", 25.0);
        e.addProperty("zone_pulse_interval_ticks", 20);

        // Far-column view distance.
        e.addProperty("far_column_view_distance", 200.0);
    }

    public int getFallTicks() {
        // Never less than one tick, so a zero or negative config value still gives the spear a
        // fall of one tick.
        return Math.max(1, whole("fall_ticks", 9));
    }

    public double getZoneHealBase() {
        return Math.max(0.0, num("zone_heal_base", 2.0));
    }

    public double getZoneHealRatio() {
        return Math.max(0.0, num("zone_heal_ratio_percent", 25.0));
    }

    public int getZonePulseInterval() {
        // A configured interval below 5 is raised to 5; for example 2 becomes 5, which sets the
        // fastest allowed heal pulse.
        return Math.max(5, whole("zone_pulse_interval_ticks", 20));
    }

    public double getFarViewDistance() {
        // A configured distance below 64 is raised to 64.
        return Math.max(64.0, num("far_column_view_distance", 200.0));
    }

    public double getRadius(int spellLevel) {
        // The milestone chooses between wide_radius and the normal splash radius, and the 0.5
        // floor applies to whichever was chosen; with the defaults, a level that has the wide
        // milestone gets 7.0.
        return Math.max(0.5, hasMilestone(MILESTONE_WIDE, spellLevel)
                ? num("wide_radius", 7.0) : getSplashRadius());
    }

    public int getZoneDurationTicks(int spellLevel) {
        // With the default milestones, a level below 10 gives 160 ticks (8 s) and level 10 or
        // higher gives 240 ticks (12 s); any chosen value below 20 is raised to 20.
        return Math.max(20, hasMilestone(MILESTONE_LONG, spellLevel)
                ? whole("long_zone_duration_ticks", 240)
                : whole("zone_duration_ticks", 160));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        // Keys are spell levels and values are the milestone ids that hasMilestone and
        // getMilestoneDescription compare against.
        m.addProperty("10", MILESTONE_LONG);
        m.addProperty("20", MILESTONE_WIDE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONG.equals(effectId)) {
            // Ticks are divided by 20 to show seconds, so the default 240 is shown as 12.
            return milestone("long", fmt(whole("long_zone_duration_ticks", 240) / 20.0));
        }
        if (MILESTONE_WIDE.equals(effectId)) {
            return milestone("wide", fmt(num("wide_radius", 7.0)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override protected void addPaladinGrimoireLines(List<Component> out, int spellLevel) {
        // Zone line: heal base, heal ratio, duration in seconds, radius.
        out.add(line("light",
                fmt(getZoneHealBase()), fmt(getZoneHealRatio()),
                fmt(getZoneDurationTicks(spellLevel) / 20.0),
                fmt(getRadius(spellLevel))));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Order matters: the range fills the first placeholder of the description text and the
        // radius fills the second.
        return new Object[] { fmt(getProjectileRange(spellLevel)), fmt(getRadius(spellLevel)) };
    }

    @Override
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Announces the chosen target through the manager before the cast itself runs.
        PaladinSpellManager.announceMichaelSpear(player, this, spellLevel, target);
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        PaladinSpellManager.castMichaelSpear(player, this, spellLevel, target);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11736_; }
    @Override public float getCastSoundVolume() { return 1.4F; }
    @Override public float getCastSoundPitch()  { return 0.6F; }
}
