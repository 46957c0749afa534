/*
 * Configures the Earth Rift earth spell on top of the mage elemental base class. Costs, damage and
 * the cast animation are fixed values handed to the base constructor. Rift length, knock-up speed
 * and wall duration come from the spell's config entry and are clamped each time they are read.
 * Casting passes the player, this definition and the spell level to
 * ElementalSpellManager.castEarthRift.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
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
 * Earth Rift — an earth spell whose cast is carried out by
 * {@link ElementalSpellManager#castEarthRift}; its length, knock-up speed and
 * wall duration are configurable.
 */
public class EarthRiftSpellDefinition extends MageElementalSpellDefinition {

    /**
     * This is the only object, since the constructor is private.
     */
    public static final EarthRiftSpellDefinition INSTANCE = new EarthRiftSpellDefinition();

    public static final String ID = "earth_rift";
    public static final String MILESTONE_LONGER = "earth_rift_longer";
    public static final String MILESTONE_WALL = "earth_rift_wall";

    private EarthRiftSpellDefinition() {
        super(ID, SpellElementType.TERRE,
                25, 3, 280, 0,
                9.2, 92.0, 4.6, 8.0,
                "cast_earth_rift", false);
    }

    // =========================================================================
    //  Identity
    // =========================================================================

    @Override public Item getSpellItem() {
        return ModItems.EARTH_RIFT_BOOK.get();
    }

    // =========================================================================
    //  Rift tuning — every knob configurable per server operator.
    // =========================================================================

    @Override public void addSpecificConfigDefaults(JsonObject entry) {
        // These keys are the same strings that the getters below read through num and whole.
        entry.addProperty("length_blocks", 8.0);
        entry.addProperty("length_milestone_blocks", 11.0);
        entry.addProperty("knock_up_speed", 0.30);
        entry.addProperty("wall_ticks", 60);
    }

    /** Base rift length, or the longer milestone reach. */
    public double getLength(int spellLevel) {
        // The milestone length replaces the base length rather than adding to it. The defaults
        // give 8 blocks, or 11 once earth_rift_longer applies. A configured 30 is capped to 24,
        // and 1 is raised to 2.
        double d = hasMilestone(MILESTONE_LONGER, spellLevel)
                ? num("length_milestone_blocks", 11.0) : num("length_blocks", 8.0);
        return Math.max(2.0, Math.min(24.0, d));
    }

    /** Upward knock-up speed, clamped to 0–1.5. */
    public double getKnockUpSpeed() {
        return Math.max(0.0, Math.min(1.5, num("knock_up_speed", 0.30)));
    }

    /** Duration of the milestone wall, in ticks (10–400). */
    public int getWallTicks() {
        // Defaults to 60 ticks; a configured 5 becomes 10, and 1000 becomes 400.
        return Math.max(10, Math.min(400, whole("wall_ticks", 60)));
    }

    // =========================================================================
    //  Milestones
    // =========================================================================

    @Override public JsonObject getDefaultMilestones() {
        // Keys are level thresholds written as strings; the values are this class's milestone ids.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_LONGER);
        m.addProperty("20", MILESTONE_WALL);
        return m;
    }

    @Override public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONGER.equals(effectId))
            return milestone("longer", fmt(Math.max(2.0, Math.min(24.0, num("length_milestone_blocks", 11.0)))));
        if (MILESTONE_WALL.equals(effectId))
            return milestone("wall", fmt(getWallTicks() / 20.0));
        return super.getMilestoneDescription(effectId);
    }

    @Override public Object[] getDescriptionArgs(int spellLevel) {
        // The tooltip uses the length for the given level, so it changes once the longer milestone
        // applies.
        return new Object[]{fmt(getLength(spellLevel))};
    }

    // =========================================================================
    //  Cast — the target argument is not used.
    // =========================================================================

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Only the player, this definition and spellLevel are passed on.
        ElementalSpellManager.castEarthRift(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() {
        // The same sound as Earth Spike, played at a lower pitch.
        return SoundEvents.f_144206_;
    }

    @Override public float getCastSoundVolume() { return 1.0F; }

    @Override public float getCastSoundPitch() { return 0.6F; }
}
