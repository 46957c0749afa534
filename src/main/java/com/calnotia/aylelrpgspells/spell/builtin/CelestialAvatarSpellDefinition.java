/*
 * Celestial avatar paladin spell: a single instance that writes its config defaults, builds
 * milestone and grimoire texts, and hands the cast itself to
 * PaladinSpellManager.castCelestialAvatar. Duration switches from duration_ticks to
 * long_duration_ticks once the level 10 milestone is reached. The buff percentages are read from
 * config, and only damage reduction and healing bonus are clamped.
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

/** Incarnation liturgique pensee comme un transformation divine temporaire. */
public class CelestialAvatarSpellDefinition extends PaladinSpellDefinition {
    public static final CelestialAvatarSpellDefinition INSTANCE = new CelestialAvatarSpellDefinition();
    public static final String ID = "celestial_avatar";
    /**
     * Source id "aylelrpgspells:celestial_avatar", built from ID.
     */
    public static final String SOURCE_ID = "aylelrpgspells:" + ID;
    public static final String MILESTONE_LONG = "celestial_avatar_long";
    public static final String MILESTONE_HEALING = "celestial_avatar_healing";

    private CelestialAvatarSpellDefinition() {
        // The constructor arguments are interpreted by PaladinSpellDefinition.
        super(ID, 35, 3, 1200, 10, 0, 0, 0, 0, 0, 0, "cast_celestial_avatar", false);
    }
    @Override
    public Item getSpellItem() { return ModItems.CELESTIAL_AVATAR_BOOK.get(); }

    @Override
    protected void addPaladinConfigDefaults(JsonObject entry) {
        // Keys read by the getters below; the numbers match their fallbacks.
        entry.addProperty("duration_ticks", 200);
        entry.addProperty("long_duration_ticks", 300);
        entry.addProperty("physical_power_bonus_percent", 15.0D);
        entry.addProperty("magic_power_bonus_percent", 15.0D);
        entry.addProperty("damage_taken_reduction_percent", 10.0D);
        entry.addProperty("healing_received_bonus_percent", 20.0D);
    }

    public int getDurationTicks(int spellLevel) {
        // Floored at 20 ticks, e.g. a configured 5 gives 20; the default gives 200 ticks, or 300
        // once MILESTONE_LONG is reached.
        return Math.max(20, hasMilestone(MILESTONE_LONG, spellLevel) ? whole("long_duration_ticks", 300) : whole("duration_ticks", 200));
    }
    public double getPhysicalBonus() { return num("physical_power_bonus_percent", 15.0D); }
    public double getMagicBonus() { return num("magic_power_bonus_percent", 15.0D); }
    /**
     * Clamped to 0..90, e.g. a configured 120 gives 90; the physical and magic bonuses above have
     * no clamp.
     */
    public double getDamageReduction() { return Math.max(0.0D, Math.min(90.0D, num("damage_taken_reduction_percent", 10.0D))); }
    /**
     * Floored at 0 with no upper limit.
     */
    public double getHealingBonus() { return Math.max(0.0D, num("healing_received_bonus_percent", 20.0D)); }

    @Override
    public JsonObject getDefaultMilestones() { JsonObject m = new JsonObject(); m.addProperty("10", MILESTONE_LONG); m.addProperty("20", MILESTONE_HEALING); return m; }
    @Override
    public Component getMilestoneDescription(String effectId) {
        // Ticks are shown as seconds, so the default 300 reads "15".
        if (MILESTONE_LONG.equals(effectId)) return milestone("long", fmt(whole("long_duration_ticks", 300) / 20.0D));
        if (MILESTONE_HEALING.equals(effectId)) return milestone("healing", fmt(getHealingBonus()));
        return super.getMilestoneDescription(effectId);
    }
    @Override
    protected void addPaladinGrimoireLines(List<Component> lines, int spellLevel) {
        // Duration follows spellLevel, so the line shows 10 seconds before the milestone and 15
        // after, with the defaults.
        lines.add(line("buff", fmt(getPhysicalBonus()), fmt(getMagicBonus()), fmt(getDamageReduction()), fmt(getDurationTicks(spellLevel) / 20.0D)));
    }
    @Override
    public Object[] getDescriptionArgs(int spellLevel) { return new Object[]{fmt(getDurationTicks(spellLevel) / 20.0D)}; }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity unusedTarget) {
        // The target argument is ignored; everything about the transformation is done by
        // PaladinSpellManager.
        PaladinSpellManager.castCelestialAvatar(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11736_; }
    @Override public float getCastSoundVolume() { return 1.0F; }
    /**
     * A pitch of 1.3 plays the cast sound higher than normal.
     */
    @Override public float getCastSoundPitch() { return 1.3F; }
}
