/*
 * Defines the snow storm spell's tuning. It writes JSON config defaults, reads them back through
 * clamped getters, and ties levels 10 and 20 to its two milestones. Casting only calls
 * SnowStormEntity.start with the player, this definition and the spell level. The getters expose
 * the storm's duration, cone shape, hit and push timing and clinging-snow slowness. The cone's
 * forward length comes from the projectile range stat for that level. The same getters feed the
 * tooltip and milestone text, so their clamps bound both what players read and what the storm is
 * given.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.SnowStormEntity;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Snow Storm — a storm cone in front of the caster that hits creatures inside it at a
 * regular interval, pushes them in pulses and leaves frozen snow stacks on them.
 *
 * <p>The front length of the cone follows the Projectile Range stat.
 * Level 10: the storm lasts longer. Level 20: clinging snow slows those it hits.
 */
public class SnowStormSpellDefinition extends MageElementalSpellDefinition {

    /**
     * Single shared instance; the constructor is private, and cast hands this object to the storm
     * entity.
     */
    public static final SnowStormSpellDefinition INSTANCE = new SnowStormSpellDefinition();

    public static final String ID = "snow_storm";

    /**
     * These ids are stored in the milestone map under "10" and "20" and tested with hasMilestone,
     * so renaming one breaks saved or configured milestone maps.
     */
    public static final String MILESTONE_LONGER = "snow_storm_longer";
    public static final String MILESTONE_CLINGING_SNOW = "snow_storm_clinging_snow";

    private SnowStormSpellDefinition() {
        super(ID, SpellElementType.NEIGE,
                45, 4, 600, 12,
                8.0, 45.0,
                4.0, 15.0,
                "cast_wind_spiral", false);
    }

    @Override public Item getSpellItem() { return ModItems.SNOW_STORM_BOOK.get(); }
    @Override public double getDefaultXpMultiplier() { return 0.2; }

    @Override public String getChannelAnimation() { return "hold_snow_storm"; }

    /**
     * The keys written here must match the keys the getters read. Each getter repeats the same
     * default, so a missing key behaves like a fresh default entry.
     */
    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("duration_ticks", 120);          // 6s of storm
        entry.addProperty("duration_ticks_milestone", 140); // +1s with the longer milestone
        entry.addProperty("back_blocks", 2.5);
        entry.addProperty("half_width_blocks", 3.0);       // cone half-width
        entry.addProperty("height_blocks", 6.0);           // storm height
        entry.addProperty("hit_interval_ticks", 20);       // ticks between hits
        entry.addProperty("snow_stacks", 1);               // frozen snow stacks per hit
        entry.addProperty("push_interval_ticks", 5);       // ticks between push pulses
        entry.addProperty("push_per_pulse", 0.09);         // push strength per pulse
        entry.addProperty("clinging_slow_ticks", 60);      // clinging snow milestone: slowness duration
        entry.addProperty("clinging_slow_amplifier", 1);
    }

    /**
     * With the longer milestone this gives max(20, 140) = 140 ticks, or 7 s; without it, 120
     * ticks, or 6 s. A configured 5 becomes 20, so the storm always lasts at least one second.
     */
    public int getDurationTicks(int spellLevel) {
        return hasMilestone(MILESTONE_LONGER, spellLevel)
                ? Math.max(20, whole("duration_ticks_milestone", 140))
                : Math.max(20, whole("duration_ticks", 120));
    }

    /** Cone length = Projectile Range stat. */
    public double getFrontBlocks(int spellLevel) { return Math.max(1.0, getProjectileRange(spellLevel)); }
    /**
     * The back extent may be zero, so the cone can start exactly at the caster, but it can never
     * be negative.
     */
    public double getBackBlocks() { return Math.max(0.0, num("back_blocks", 2.5)); }
    public double getHalfWidthBlocks() { return Math.max(0.5, num("half_width_blocks", 3.0)); }
    public double getHeightBlocks() { return Math.max(1.0, num("height_blocks", 6.0)); }
    /**
     * A floor of 5 ticks allows at most four hits per second, given the 20-ticks-per-second
     * conversion used in the descriptions.
     */
    public int getHitIntervalTicks() { return Math.max(5, whole("hit_interval_ticks", 20)); }
    /**
     * Zero is allowed and means hits apply no snow stacks.
     */
    public int getSnowStacks() { return Math.max(0, whole("snow_stacks", 1)); }
    public int getPushIntervalTicks() { return Math.max(1, whole("push_interval_ticks", 5)); }
    /**
     * Zero is allowed and turns off the push pulses' strength while keeping their timing.
     */
    public double getPushPerPulse() { return Math.max(0.0, num("push_per_pulse", 0.09)); }

    /** Clinging snow milestone: how long the slowness lasts, in ticks. */
    public int getClingingSlowTicks() { return Math.max(0, whole("clinging_slow_ticks", 60)); }
    /** Clinging snow milestone: slowness amplifier. */
    public int getClingingSlowAmplifier() { return Math.max(0, whole("clinging_slow_amplifier", 1)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_LONGER);
        m.addProperty("20", MILESTONE_CLINGING_SNOW);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONGER.equals(effectId)) {
            // This reads the milestone duration directly instead of calling getDurationTicks,
            // because no spell level is available here. The default 140 ticks shows as 7 seconds.
            return milestone("longer", fmt(Math.max(20, whole("duration_ticks_milestone", 140)) / 20.0));
        }
        if (MILESTONE_CLINGING_SNOW.equals(effectId)) {
            // The default 60 ticks shows as 3 seconds of slowness.
            return milestone("clinging_snow", fmt(getClingingSlowTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The order must match the translation placeholders: cone length, storm seconds, seconds
        // between hits, stacks per hit. With defaults and no milestone, these are range, 6, 1 and
        // 1.
        return new Object[]{
                fmt(getFrontBlocks(spellLevel)),
                fmt(getDurationTicks(spellLevel) / 20.0),
                fmt(getHitIntervalTicks() / 20.0),
                getSnowStacks()
        };
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The target argument is ignored; the storm is started from the player alone.
        SnowStormEntity.start(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_144203_; }
    @Override public float getCastSoundVolume() { return 0.8f; }
    @Override public float getCastSoundPitch() { return 0.8f; }
}
