/*
 * Defines the arcane time_stasis spell, a singleton that passes its fixed defaults to
 * MageElementalSpellDefinition. Its clamped getters read radius, duration, stored percent and boss
 * amplifier from config, and the level 10 and 20 milestones switch which radius and stored-percent
 * keys are used. Casting hands this definition and the level to ArcaneSpellManager.castStasis,
 * which reads those getters.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcaneSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * STASE TEMPORELLE (élément arcane ; cast_lightning). Zone de radius_blocks de rayon
 * pendant duration_ticks ; stored_percent % stockés. Boss : jamais figés, seulement
 * ralentis (boss_slowness_amplifier).
 * Milestone 10 : rayon radius_milestone_blocks ; milestone 20 : stored_percent_milestone %.
 */
public class TimeStasisSpellDefinition extends MageElementalSpellDefinition {

    /**
     * Shared singleton; the constructor is private.
     */
    public static final TimeStasisSpellDefinition INSTANCE = new TimeStasisSpellDefinition();
    public static final String ID = "time_stasis";
    public static final String MILESTONE_WIDE = "time_stasis_wide";
    public static final String MILESTONE_BACKLASH = "time_stasis_backlash";

    private TimeStasisSpellDefinition() {
        // Positional values interpreted by the superclass; only the ID, the element and the
        // animation name explain themselves here.
        super(ID, SpellElementType.ARCANE, 40, 4,
                1200, 10, 5.0, 30.0, 2.5, 24.0, "cast_lightning", false);
    }

    @Override public Item getSpellItem() { return ModItems.TIME_STASIS_BOOK.get(); }


    @Override public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("radius_blocks", 3.5);
        entry.addProperty("radius_milestone_blocks", 5.0);
        entry.addProperty("duration_ticks", 60);
        entry.addProperty("stored_percent", 40.0);
        entry.addProperty("stored_percent_milestone", 60.0);
        entry.addProperty("_comment_boss", "Boss : jamais figes, seulement ralentis (niveau de Lenteur 0 = 15 %, 2 = 45 %).");
        entry.addProperty("boss_slowness_amplifier", 2);
    }

    /**
     * The milestone picks which key is read, and both are clamped to 1..12 blocks, so a config of
     * 20 gives 12 and 0.5 gives 1.
     */
    public double getRadius(int level) {
        return hasMilestone(MILESTONE_WIDE, level)
                ? Math.max(1.0, Math.min(12.0, num("radius_milestone_blocks", 5.0)))
                : Math.max(1.0, Math.min(12.0, num("radius_blocks", 3.5)));
    }

    /** Durée de la stase (ticks, 20 = 1 s), bornée entre 10 et 200. */
    public int getDurationTicks() {
        // Example: the default 60 ticks lasts 3 seconds.
        return Math.max(10, Math.min(200, whole("duration_ticks", 60)));
    }

    /**
     * Floored at 0 only; the milestone switches the key from 40 to 60 by default.
     */
    public double getStoredPercent(int level) {
        return Math.max(0.0, hasMilestone(MILESTONE_BACKLASH, level)
                ? num("stored_percent_milestone", 60.0)
                : num("stored_percent", 40.0));
    }

    /**
     * Clamped to 0..5, so a config of 9 gives 5.
     */
    public int getBossSlownessAmplifier() {
        return Math.max(0, Math.min(5, whole("boss_slowness_amplifier", 2)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Maps level strings to milestone ids; hasMilestone in getRadius and getStoredPercent
        // looks these ids up.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_WIDE);
        m.addProperty("20", MILESTONE_BACKLASH);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_WIDE.equals(effectId)) {
            // The tooltip shows the raw config number while getRadius clamps it, so a config of 20
            // displays 20 but casts at 12.
            return milestone("wide", fmt(num("radius_milestone_blocks", 5.0)));
        }
        if (MILESTONE_BACKLASH.equals(effectId)) {
            return milestone("backlash", fmt(num("stored_percent_milestone", 60.0)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Radius and stored percent are taken at level 1, so they always show the values without
        // milestones, while the range uses the real level.
        return new Object[] { fmt(getRadius(1)), fmt(getDurationTicks() / 20.0),
                fmt(getStoredPercent(1)), fmt(getProjectileRange(spellLevel)) };
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // All effect logic lives in ArcaneSpellManager; the target argument is not passed on.
        ArcaneSpellManager.castStasis(player, this, spellLevel);
    }
}
