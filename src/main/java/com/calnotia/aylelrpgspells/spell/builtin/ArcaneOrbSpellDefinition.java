/*
 * Defines the Arcane Orb spell as a singleton on MageElementalSpellDefinition, with config-backed
 * speed, hit radius, return damage and per-cast charge limit, each clamped on read through the
 * inherited num and whole helpers. The level 10 milestone adds the return pass and level 20
 * switches to the larger hit radius key. cast delegates to ArcaneSpellManager.castOrb with the
 * caster, this definition and the level, and no target.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcaneSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class ArcaneOrbSpellDefinition extends MageElementalSpellDefinition {

    public static final ArcaneOrbSpellDefinition INSTANCE = new ArcaneOrbSpellDefinition();
    public static final String ID = "arcane_orb";
    /** Level-10 milestone: the orb returns (see {@link #getReturnPercent}). */
    public static final String MILESTONE_RETURN = "arcane_orb_return";
    /** Level-20 milestone: wider hit radius (see {@link #getHitRadius}). */
    public static final String MILESTONE_MASSIVE = "arcane_orb_massive";

    /**
     * Fixed values for the parent's constructor; their meaning is defined there.
     */
    private ArcaneOrbSpellDefinition() { super(ID, SpellElementType.ARCANE,
            30, 3, 300, 10, 12.0, 100.0, 6.0, 18, "cast_wind_spiral", false); }

    /**
     * Older values under the same keys, including smaller hit radii (1.0 and 2.0) than the current
     * 1.5 and 2.5 defaults.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 5.0,
                "ratio_percent", 40.0,
                "standalone_base_damage", 2.5,
                "hit_radius_blocks", 1.0,
                "hit_radius_milestone_blocks", 2.0);
    }

    @Override public Item getSpellItem() { return ModItems.ARCANE_ORB_BOOK.get(); }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("speed_blocks_per_second", 4.2);
        entry.addProperty("hit_radius_blocks", 1.5);
        entry.addProperty("hit_radius_milestone_blocks", 2.5);    // MILESTONE_MASSIVE
        entry.addProperty("return_damage_percent", 50.0);         // MILESTONE_RETURN
        entry.addProperty("max_charges_per_cast", 4);
    }

    /**
     * Speed is held to 1–20 blocks per second.
     */
    public double getSpeed() { return Math.max(1, Math.min(20, num("speed_blocks_per_second", 4.2))); }

    public double getHitRadius(int level) {
        // The milestone selects a different config key rather than adding to the base; both radii
        // are held to 0.5–4 blocks, so the default jumps from 1.5 to 2.5 at level 20.
        return hasMilestone(MILESTONE_MASSIVE, level)
                ? Math.max(0.5, Math.min(4, num("hit_radius_milestone_blocks", 2.5)))
                : Math.max(0.5, Math.min(4, num("hit_radius_blocks", 1.5)));
    }

    /**
     * Only a floor of 0 is applied, so the return damage can be configured above 100%.
     */
    public double getReturnPercent() { return Math.max(0, num("return_damage_percent", 50.0)); }

    /**
     * Negative configs become 0; there is no upper bound.
     */
    public int getMaxChargesPerCast() { return Math.max(0, whole("max_charges_per_cast", 4)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_RETURN);
        m.addProperty("20", MILESTONE_MASSIVE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_RETURN.equals(effectId)) return milestone("return", fmt(getReturnPercent()));
        // Reads the milestone radius straight from config, since getHitRadius needs a level; this
        // value is not clamped to 0.5–4.
        if (MILESTONE_MASSIVE.equals(effectId)) return milestone("massive", fmt(Math.max(0.5, Math.min(4, num("hit_radius_milestone_blocks", 2.5)))));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Placeholder order is range, charges per cast, then the level-resolved hit radius.
        return new Object[]{fmt(getProjectileRange(spellLevel)),
                getMaxChargesPerCast(),
                fmt(getHitRadius(spellLevel))};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // Unlike the missiles spell, the parent's target is not forwarded to the manager.
        ArcaneSpellManager.castOrb(player, this, spellLevel);
    }
}
