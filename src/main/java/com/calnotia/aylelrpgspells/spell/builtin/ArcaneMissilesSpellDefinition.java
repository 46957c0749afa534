/*
 * Defines the Arcane Missiles spell as a singleton built on MageElementalSpellDefinition, which
 * receives fixed constructor values and supplies the whole, num, fmt and milestone helpers. Its
 * getters read the missile count, channel and flight ticks and bounce radius from config, clamped
 * to fixed ranges. The level 10 milestone swaps in a higher missile count and level 20 enables
 * bouncing. cast hands the caster, this definition, the level and the target to
 * ArcaneSpellManager.castMissiles, which does the actual firing.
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

public class ArcaneMissilesSpellDefinition extends MageElementalSpellDefinition {

    public static final ArcaneMissilesSpellDefinition INSTANCE = new ArcaneMissilesSpellDefinition();
    public static final String ID = "arcane_missiles";
    /** Level-10 milestone: more missiles (see {@link #getMissiles(int)}). */
    public static final String MILESTONE_MORE = "arcane_missiles_more";
    /** Level-20 milestone: missiles bounce (see {@link #getBounceRadius()}). */
    public static final String MILESTONE_BOUNCE = "arcane_missiles_bounce";

    /**
     * Fixed values for the parent's constructor; their meaning is defined there.
     */
    private ArcaneMissilesSpellDefinition() { super(ID, SpellElementType.ARCANE,
            15, 2, 200, 0, 3.5, 35.0, 1.75, 24, "cast_torrent", true); }
    @Override public Item getSpellItem() { return ModItems.ARCANE_MISSILES_BOOK.get(); }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("missiles", 5);
        entry.addProperty("missiles_milestone", 6);      // MILESTONE_MORE
        entry.addProperty("channel_ticks", 50);
        entry.addProperty("flight_ticks", 9);
        entry.addProperty("bounce_radius_blocks", 6.0);  // MILESTONE_BOUNCE
    }

    public int getMissiles(int level) {
        // The milestone replaces the count rather than adding to it (5 becomes 6), and the result
        // is held to 1–12, so a config of 20 gives 12.
        int base = hasMilestone(MILESTONE_MORE, level) ? whole("missiles_milestone", 6) : whole("missiles", 5);
        return Math.max(1, Math.min(12, base));
    }

    /**
     * Held to 10–100 ticks; the default 50 shows as "2.5" seconds in the description.
     */
    public int getChannelTicks() { return Math.max(10, Math.min(100, whole("channel_ticks", 50))); }

    /**
     * Flight time is held to 2–40 ticks.
     */
    public int getFlightTicks() { return Math.max(2, Math.min(40, whole("flight_ticks", 9))); }

    /**
     * Bounce radius is held to 1–16 blocks.
     */
    public double getBounceRadius() { return Math.max(1, Math.min(16, num("bounce_radius_blocks", 6.0))); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_MORE);
        m.addProperty("20", MILESTONE_BOUNCE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The "more" text uses the configured milestone count directly; the "bounce" text uses the
        // clamped radius.
        if (MILESTONE_MORE.equals(effectId)) return milestone("more", Math.max(1, Math.min(12, whole("missiles_milestone", 6))));
        if (MILESTONE_BOUNCE.equals(effectId)) return milestone("bounce", fmt(getBounceRadius()));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Argument order is missile count, channel seconds, then range, matching the description's
        // placeholders.
        return new Object[]{getMissiles(spellLevel),
                fmt(getChannelTicks() / 20.0),
                fmt(getProjectileRange(spellLevel))};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The target chosen by the parent is passed through to the manager.
        ArcaneSpellManager.castMissiles(player, this, spellLevel, target);
    }
}
