/*
 * Defines the paladin consecration zone spell as a single shared instance. It adds duration,
 * widened radius and pulse interval to the config defaults and reads them back with lower bounds.
 * The milestone reached at a given level chooses which key applies. Until consecration_wide, the
 * radius is the spell's splash radius, which defaults to 4 blocks with full splash damage.
 * Grimoire lines and description args turn ticks into seconds by dividing by 20. The cast drops
 * the target and passes only the player, this definition and the level to
 * PaladinSpellManager.castConsecration.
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
 * Consecration (Paladin) : pose une zone pendant {@code duration_ticks}, qui pulse toutes les
 * {@code pulse_interval_ticks}. Le rayon de la zone est celui du splash du sort.
 *
 * <p>La gestion de la zone est confiee a {@link PaladinSpellManager#castConsecration}.</p>
 *
 * <p>Paliers : niv 10 duree allongee a 8 s ({@code consecration_long}), niv 20 rayon etendu
 * a 5 blocs ({@code consecration_wide}).</p>
 */
public class ConsecrationSpellDefinition extends PaladinSpellDefinition {

    /**
     * The constructor is private, so all reads and casts use this one instance.
     */
    public static final ConsecrationSpellDefinition INSTANCE = new ConsecrationSpellDefinition();

    public static final String ID = "consecration";

    public static final String MILESTONE_LONG = "consecration_long";
    public static final String MILESTONE_WIDE = "consecration_wide";

    private ConsecrationSpellDefinition() {
        super(ID, 20, 3, 360,
                10, 3.0, 30.0, 2.0, 0.0, 2.0, 20.0, "cast_consecration", false);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.CONSECRATION_BOOK.get();
    }

    /** Zone de 4 blocs, degats pleins sur toute la zone. */
    @Override public double getDefaultSplashRadius() { return 4.0; }
    @Override public double getDefaultSplashDamagePercent() { return 100.0; }
    /**
     * Default XP multiplier for this spell; how it scales XP is decided outside this class.
     */
    @Override public double getDefaultXpMultiplier() { return 0.3; }

    @Override
    public String getSplashDescriptionKey() {
        return "spell.aylelrpgspells.grimoire.zone";
    }

    @Override
    protected String getHealLineKey() {
        return "spell.aylelrpgspells.paladin.grimoire.heal_per_second";
    }

    @Override
    protected void addPaladinConfigDefaults(JsonObject entry) {
        // Tick values assume 20 ticks per second, the same divisor the display methods use.
        entry.addProperty("duration_ticks", 120);        // 6 s
        entry.addProperty("long_duration_ticks", 160);   // 8 s (palier niv 10)
        entry.addProperty("wide_radius", 5.0);           // rayon etendu (palier niv 20)
        entry.addProperty("pulse_interval_ticks", 20);   // 1 s
    }

    /** Duree de la zone. */
    public int getDurationTicks(int spellLevel) {
        // The milestone picks which key is read, and the result has a floor of 20 ticks but no
        // ceiling. For example, long_duration_ticks set to 10 still gives 20 ticks (1 s).
        return Math.max(20, hasMilestone(MILESTONE_LONG, spellLevel)
                ? whole("long_duration_ticks", 160) : whole("duration_ticks", 120));
    }

    /** Rayon de la zone, etendu par le palier. */
    public double getRadius(int spellLevel) {
        // Before the milestone the radius comes from getSplashRadius, so changing the splash
        // setting also resizes the zone. Either source has a floor of 0.5 blocks.
        return Math.max(0.5, hasMilestone(MILESTONE_WIDE, spellLevel)
                ? num("wide_radius", 5.0) : getSplashRadius());
    }

    /** Intervalle entre deux pulses de soin/degats. */
    public int getPulseInterval() {
        // Has a floor of 5 ticks, so a configured 0 or negative interval reads as 5.
        return Math.max(5, whole("pulse_interval_ticks", 20));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_LONG);
        m.addProperty("20", MILESTONE_WIDE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONG.equals(effectId)) {
            // Milestone text uses the raw config values without the floors of getDurationTicks and
            // getRadius. The default 160 ticks divided by 20.0 shows as 8.
            return milestone("long", fmt(whole("long_duration_ticks", 160) / 20.0));
        }
        if (MILESTONE_WIDE.equals(effectId)) {
            return milestone("wide", fmt(num("wide_radius", 5.0)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    protected void addPaladinGrimoireLines(List<Component> lines, int spellLevel) {
        // Shows radius, duration and pulse interval for the given level, with the two tick values
        // in seconds. With default config below level 10, duration shows 6 and pulse shows 1.
        lines.add(line("circle",
                fmt(getRadius(spellLevel)),
                fmt(getDurationTicks(spellLevel) / 20.0),
                fmt(getPulseInterval() / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The description gets only the level's radius and duration in seconds, not the pulse
        // interval.
        return new Object[]{fmt(getRadius(spellLevel)), fmt(getDurationTicks(spellLevel) / 20.0)};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity unused) {
        // The target parameter is not passed on; the manager receives only player, definition and
        // level.
        PaladinSpellManager.castConsecration(player, this, spellLevel);
    }

    @Override
    public SoundEvent getCastSound() {
        return SoundEvents.f_11739_;
    }

    @Override public float getCastSoundVolume() { return 1.0f; }
    @Override public float getCastSoundPitch() { return 0.8f; }
}
