/*
 * Configures Earth Spike, a targeted earth spell on top of the mage elemental base class. Costs,
 * damage and the cast animation are fixed values handed to the base constructor. The two launch
 * speeds and the milestone shard radius and damage come from config and are clamped on each read.
 * The cast runs in two steps: when a target is chosen, ElementalSpellManager.warnEarthSpike marks
 * it for the cast duration, and cast then passes the player, this definition, the level and the
 * target to castEarthSpike.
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
 * Earth Spike — a targeted earth spell: the chosen target is warned for the
 * cast duration, then {@link ElementalSpellManager#castEarthSpike} strikes it.
 * The level-20 milestone adds shards around the impact.
 */
public class EarthSpikeSpellDefinition extends MageElementalSpellDefinition {

    /**
     * This is the only object, since the constructor is private.
     */
    public static final EarthSpikeSpellDefinition INSTANCE = new EarthSpikeSpellDefinition();

    public static final String ID = "earth_spike";
    public static final String MILESTONE_HIGHER = "earth_spike_higher";
    public static final String MILESTONE_SHARDS = "earth_spike_shards";

    private EarthSpikeSpellDefinition() {
        super(ID, SpellElementType.TERRE,
                10, 2, 160, 20,
                12.65, 138.0, 6.35, 24.0,
                "cast_earth_spike", true);
    }

    // =========================================================================
    //  Identity
    // =========================================================================

    @Override public Item getSpellItem() {
        return ModItems.EARTH_SPIKE_BOOK.get();
    }

    // =========================================================================
    //  Spike tuning — every knob configurable per server operator.
    // =========================================================================

    @Override public void addSpecificConfigDefaults(JsonObject entry) {
        // These keys are the same strings that the getters below read through num.
        entry.addProperty("launch_speed", 0.62);
        entry.addProperty("launch_speed_milestone", 0.80);
        entry.addProperty("shard_radius_blocks", 2.0);
        entry.addProperty("shard_damage_percent", 30.0);
    }

    /** Base launch speed, clamped to 0–2. */
    public double getLaunchSpeed() {
        // A negative launch speed becomes 0, and anything above 2 becomes 2.
        return Math.max(0.0, Math.min(2.0, num("launch_speed", 0.62)));
    }

    /**
     * The speed paired with the earth_spike_higher milestone, with the same 0–2 clamp as the base
     * speed.
     */
    public double getLaunchSpeedMilestone() {
        return Math.max(0.0, Math.min(2.0, num("launch_speed_milestone", 0.80)));
    }

    /** Radius of the milestone shards around the impact point. */
    public double getShardRadius() {
        // Clamped to 0.5–8 blocks, so a configured 0 becomes 0.5 and 20 becomes 8.
        return Math.max(0.5, Math.min(8.0, num("shard_radius_blocks", 2.0)));
    }

    /** Damage of the milestone shards, in percent. */
    public double getShardDamagePercent() {
        // Only a floor of 0 is applied; large values pass through as configured.
        return Math.max(0.0, num("shard_damage_percent", 30.0));
    }

    // =========================================================================
    //  Milestones
    // =========================================================================

    @Override public JsonObject getDefaultMilestones() {
        // Keys are level thresholds written as strings; the values are this class's milestone ids.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_HIGHER);
        m.addProperty("20", MILESTONE_SHARDS);
        return m;
    }

    @Override public Component getMilestoneDescription(String effectId) {
        // The higher milestone text takes no arguments.
        if (MILESTONE_HIGHER.equals(effectId)) return milestone("higher");
        if (MILESTONE_SHARDS.equals(effectId))
            return milestone("shards", fmt(getShardRadius()), fmt(getShardDamagePercent()));
        return super.getMilestoneDescription(effectId);
    }

    @Override public Object[] getDescriptionArgs(int spellLevel) {
        // The tooltip shows the projectile range for the given level.
        return new Object[]{fmt(getProjectileRange(spellLevel))};
    }

    // =========================================================================
    //  Cast lifecycle — the target is warned when chosen, then struck on cast.
    // =========================================================================

    @Override
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The warning length comes from getCastDurationTicks, so the warning and the cast share
        // one span.
        ElementalSpellManager.warnEarthSpike(player, target, getCastDurationTicks());
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Receives the same target object that onTargetChosen warned.
        ElementalSpellManager.castEarthSpike(player, this, spellLevel, target);
    }

    @Override public SoundEvent getCastSound() {
        return SoundEvents.f_144206_;
    }

    @Override public float getCastSoundVolume() { return 1.0F; }

    /**
     * Uses the same sound as Earth Rift but at 0.7 pitch instead of 0.6.
     */
    @Override public float getCastSoundPitch() { return 0.7F; }
}
