/*
 * Defines a snowball volley spell that schedules all of its balls at once when cast. Each ball is
 * created immediately with its own appear tick, launch tick and gesture slot. The gaps come from
 * the beat interval and the fixed downbeat delays. The level 10 milestone raises the ball count,
 * and the level 20 milestone marks the last ball as a big finale whose splash radius, damage
 * factor and render scale come from the getters here. All tuning is read from the JSON config
 * through clamped getters, which also feed the tooltip text.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.ConductedSnowballProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Snowball Conductor — a volley of snowballs, one per beat: each ball appears, then is
 * launched on its downbeat. With more than one ball, the last one is the finale.
 *
 * <p><b>Milestone 1 (level 10)</b>: {@code balls_milestone} snowballs instead of {@code balls}.
 * <p><b>Milestone 2 (level 20)</b>: the finale becomes a big snowball with a damage splash
 * around its impact.
 */
public class SnowballConductorSpellDefinition extends MageElementalSpellDefinition {

    /**
     * Single shared instance, enforced by the private constructor.
     */
    public static final SnowballConductorSpellDefinition INSTANCE = new SnowballConductorSpellDefinition();

    public static final String ID = "snowball_conductor";

    public static final String MILESTONE_FOUR_BEATS = "snowball_conductor_four_beats";
    public static final String MILESTONE_BIG_FINALE = "snowball_conductor_big_finale";

    public static final String GESTURE_RIGHT = "conduct_snowball_right";
    public static final String GESTURE_LEFT = "conduct_snowball_left";
    public static final String GESTURE_FINALE = "conduct_snowball_finale";

    /** Ticks from a ball's appearance to its launch. */
    public static final int DOWNBEAT_TICKS = 8;
    /** Ticks from the finale ball's appearance to its launch. */
    public static final int FINALE_DOWNBEAT_TICKS = 11;

    private SnowballConductorSpellDefinition() {
        super(ID, SpellElementType.NEIGE,
                15, 2, 200, 6,
                6.0, 60.0,
                3.0, 20.0,
                "conduct_snowball_ready", false);
    }

    @Override public Item getSpellItem() { return ModItems.SNOWBALL_CONDUCTOR_BOOK.get(); }
    @Override public double getDefaultXpMultiplier() { return 0.4; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("balls", 3);
        entry.addProperty("balls_milestone", 4);
        // Measured from one ball's appearance to the next ball's appearance, not between launches.
        entry.addProperty("beat_interval_ticks", 14);          // ticks between two snowballs
        entry.addProperty("projectile_speed_blocks_per_tick", 0.9);
        entry.addProperty("snow_stacks", 1);                   // frozen snow stacks per hit
        entry.addProperty("finale_splash_radius_blocks", 2.0); // level 20 — splash radius
        entry.addProperty("finale_splash_damage_factor", 0.6); // level 20 — splash damage factor
        entry.addProperty("finale_scale", 1.8);                // big finale — render scale
    }

    /**
     * Clamped to 1..8 in both branches, so a configured 0 gives one ball and 20 gives eight.
     */
    public int getBallCount(int spellLevel) {
        return hasMilestone(MILESTONE_FOUR_BEATS, spellLevel)
                ? Math.max(1, Math.min(8, whole("balls_milestone", 4)))
                : Math.max(1, Math.min(8, whole("balls", 3)));
    }
    public int getBeatIntervalTicks() {
        // At least 13 ticks, so a ball's appear + downbeat never overlaps the next one.
        return Math.max(13, whole("beat_interval_ticks", 14));
    }
    /**
     * The floor of 0.05 blocks per tick keeps a misconfigured zero or negative speed from
     * producing a ball that never moves.
     */
    public float getProjectileSpeed() {
        return (float) Math.max(0.05, num("projectile_speed_blocks_per_tick", 0.9));
    }
    public int getSnowStacks() { return Math.max(0, whole("snow_stacks", 1)); }
    /**
     * Only the finale uses this splash, and a radius of 0 is allowed.
     */
    @Override public double getSplashRadius() { return Math.max(0.0, num("finale_splash_radius_blocks", 2.0)); }
    public double getSplashDamageFactor() { return Math.max(0.0, num("finale_splash_damage_factor", 0.6)); }
    /** Render scale of the big finale snowball. */
    public float getFinaleScale() { return (float) Math.max(1.0, num("finale_scale", 1.8)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_FOUR_BEATS);
        m.addProperty("20", MILESTONE_BIG_FINALE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_FOUR_BEATS.equals(effectId)) {
            // Clamped to 1..8 like the cast, so the text shows the milestone count a cast
            // actually gives.
            return milestone("four_beats", Math.max(1, Math.min(8, whole("balls_milestone", 4))));
        }
        if (MILESTONE_BIG_FINALE.equals(effectId)) {
            return milestone("big_finale", fmt(getSplashRadius()));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Order matches the translation placeholders: ball count for this level, range, snow
        // stacks per hit.
        return new Object[]{getBallCount(spellLevel), fmt(getProjectileRange(spellLevel)), getSnowStacks()};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Balls appear one beat interval apart and are launched on their downbeat.
        int count = getBallCount(spellLevel);
        // Read once, but it only affects the last ball, through the finale flag.
        boolean bigFinale = hasMilestone(MILESTONE_BIG_FINALE, spellLevel);
        int interval = getBeatIntervalTicks();
        for (int i = 0; i < count; i++) {
            // A single ball is never a finale, because count > 1 fails. It therefore always takes
            // the normal downbeat, slot 0 and the small ball.
            boolean finale = (i == count - 1) && count > 1;
            // slots 0 and 1 alternate between the two downbeats, slot 2 is the finale
            int slot = finale ? 2 : (i % 2 == 0) ? 0 : 1;
            // Trace with 3 balls and interval 14: ball 0 appears at 0, launches at 8, slot 0; ball
            // 1 appears at 14, launches at 22, slot 1; ball 2 is the finale, appearing at 28 and
            // launching at 39 in slot 2. With 4 balls the slots run 0, 1, 0, 2.
            int appear = i * interval;
            // The finale waits 11 ticks instead of 8. The beat floor of 13 still keeps each launch
            // before the next ball appears.
            int launch = appear + (finale ? FINALE_DOWNBEAT_TICKS : DOWNBEAT_TICKS);
            Level level = player.m_9236_();
            // The big-finale flag passed in is true only for the last ball, and only when the
            // level 20 milestone is held.
            level.m_7967_(new ConductedSnowballProjectile(
                    level, player, spellLevel, slot, appear, launch, finale && bigFinale));
        }
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_144243_; }
    @Override public float getCastSoundVolume() { return 0.8f; }
    @Override public float getCastSoundPitch() { return 1.4f; }
}
