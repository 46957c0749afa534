/*
 * Paladin heal spell built on PaladinSpellDefinition: the constructor passes fixed tuning to the
 * superclass, and this class adds the low-health config keys, the milestones and the description
 * arguments. Casting is split into two steps. onCastStart has PaladinSpellManager remember an ally
 * within range. cast then resolves the ally again over the same range and hands it to
 * castSacredLight together with this definition.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.PaladinSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * PALADIN. "Sacred Light" - a heal cast on an ally resolved within the spell's range,
 * handled by {@link PaladinSpellManager#castSacredLight}.
 *
 * Milestones: level 10 "sacred_light_cleanse", level 20 "sacred_light_low_health" - heals
 * grow by {@code low_health_bonus_percent} against targets below
 * {@code low_health_threshold_percent}.
 */
public class SacredLightSpellDefinition extends PaladinSpellDefinition {

    public static final SacredLightSpellDefinition INSTANCE = new SacredLightSpellDefinition();

    public static final String ID = "sacred_light";

    public static final String MILESTONE_CLEANSE = "sacred_light_cleanse";
    public static final String MILESTONE_LOW_HEALTH = "sacred_light_low_health";

    private SacredLightSpellDefinition() {
        super(ID, 15, 2, 120, 20,
                0.0, 0.0, 0.0,
                20.0, 10.0, 120.0, "cast_sacred_light", false);
    }

    @Override public Item getSpellItem() { return ModItems.SACRED_LIGHT_BOOK.get(); }
    @Override public boolean isDefaultPhysical() { return false; }

    @Override
    protected void addPaladinConfigDefaults(JsonObject entry) {
        // These defaults must stay equal to the fallbacks in the two getters below, 30 and 50.
        entry.addProperty("low_health_threshold_percent", 30.0);
        entry.addProperty("low_health_bonus_percent", 50.0);
    }

    public double getLowHealthThreshold() {
        // Negative config values are clamped to 0, so -5 becomes 0.
        return Math.max(0.0, num("low_health_threshold_percent", 30.0));
    }

    public double getLowHealthBonus() {
        return Math.max(0.0, num("low_health_bonus_percent", 50.0));
    }

    /** Level 10 cleanse and level 20 low-health bonus. */
    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are spell levels stored as strings; the values are the milestone ids matched in
        // getMilestoneDescription.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_CLEANSE);
        m.addProperty("20", MILESTONE_LOW_HEALTH);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_CLEANSE.equals(effectId)) {
            return milestone("cleanse");
        }
        if (MILESTONE_LOW_HEALTH.equals(effectId)) {
            // The bonus comes first and the threshold second; with the defaults they show as "50"
            // and "30".
            return milestone("low_health", fmt(getLowHealthBonus()), fmt(getLowHealthThreshold()));
        }
        return super.getMilestoneDescription(effectId);
    }

    /** Format-string args for the desc/grimoire blurbs (%s order): %s the cast range. */
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // A single argument: the blurbs expect only the range placeholder.
        return new Object[]{fmt(getProjectileRange(spellLevel))};
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // Uses the same range as cast, so the ally remembered at cast start is looked up over the
        // same distance when the cast lands.
        PaladinSpellManager.rememberAlly(player, getProjectileRange(spellLevel));
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity unused) {
        // Re-resolve the ally at impact over the configured range; the passed target is ignored.
        LivingEntity target = PaladinSpellManager.castAlly(player, getProjectileRange(spellLevel));
        // The resolved ally goes on with this definition and the level, and the passed-in target
        // plays no part.
        PaladinSpellManager.castSacredLight(player, this, spellLevel, target);
    }

    @Override public SoundEvent getCastSound() {
        return SoundEvents.f_276532_;
    }

    @Override public float getCastSoundVolume() { return 1.0F; }
    @Override public float getCastSoundPitch() { return 1.4F; }
}
