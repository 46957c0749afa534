/*
 * Configures the arcane Singularity sphere on top of MageElementalSpellDefinition. The constructor
 * fixes base stats, and addSpecificConfigDefaults writes the sphere tunables. Clamped getters read
 * those tunables back for ArcaneSpellManager and for the description text. onCastStart starts a
 * sound sized by the projectile range, and cast passes this definition to castSingularity, where
 * the getters can be queried. The level-10 milestone switches which radius key getRadius reads.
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
 * Singularite. Sphere arcanique geree par {@link ArcaneSpellManager}.
 *
 * <ul>
 *   <li>palier 10 : la sphere grandit (rayon reglable) ;</li>
 *   <li>palier 20 : recolte de charges, avec un cout en % de mana (reglables).</li>
 * </ul>
 */
public class SingularitySpellDefinition extends MageElementalSpellDefinition {

    public static final SingularitySpellDefinition INSTANCE = new SingularitySpellDefinition();

    public static final String ID = "singularity";
    public static final String MILESTONE_HORIZON = "singularity_horizon";
    public static final String MILESTONE_HARVEST = "singularity_harvest";

    private SingularitySpellDefinition() {
        // 30 * 80 evaluates to 2400.
        super(ID, SpellElementType.ARCANE, 80, 6, 30 * 80,
                30, 16.0, 140.0, 8.0, 24.0, "cast_celestial_avatar", false);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.SINGULARITY_BOOK.get();
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("radius_blocks", 4.0);
        entry.addProperty("radius_milestone_blocks", 6.0);
        entry.addProperty("sphere_height_blocks", 3.2);
        entry.addProperty("hold_ticks", 60);
        entry.addProperty("tick_hits", 6);
        entry.addProperty("tick_base_damage", 2.0);
        entry.addProperty("tick_ratio_percent", 10.0);
        entry.addProperty("harvest_mana_percent", 5.0);
        entry.addProperty("harvest_max_charges", 4);
        // The _comment_ key is prose for config editors; no getter reads it.
        entry.addProperty("_comment_player_fall", "Joueur souleve : la chute lui coute au plus ce % de sa vie maximale (les monstres prennent la chute complete).");
        entry.addProperty("player_fall_max_health_percent", 10.0);
    }

    public double getRadius(int level) {
        // The milestone chooses the key, and both keys share the 1..12 clamp: 4 blocks by default,
        // 6 after the milestone.
        return hasMilestone(MILESTONE_HORIZON, level)
                ? Math.max(1.0, Math.min(12.0, num("radius_milestone_blocks", 6.0)))
                : Math.max(1.0, Math.min(12.0, num("radius_blocks", 4.0)));
    }

    public double getSphereHeight() {
        return Math.max(1.5, Math.min(8.0, num("sphere_height_blocks", 3.2)));
    }

    public int getHoldTicks() {
        // Clamped to 20..160 ticks; the default of 60 is shown as 3 s.
        return Math.max(20, Math.min(160, whole("hold_ticks", 60)));
    }

    public int getTickHits() {
        // Clamped to 0..20 hits.
        return Math.max(0, Math.min(20, whole("tick_hits", 6)));
    }

    public double getTickBase() {
        return Math.max(0.0, num("tick_base_damage", 2.0));
    }

    public double getTickRatio() {
        return Math.max(0.0, num("tick_ratio_percent", 10.0));
    }

    public double getHarvestManaPercent() {
        return Math.max(0.0, num("harvest_mana_percent", 5.0));
    }

    public int getHarvestMaxCharges() {
        return Math.max(0, whole("harvest_max_charges", 4));
    }

    public double getPlayerFallCapPercent() {
        return Math.max(0.0, Math.min(100.0, num("player_fall_max_health_percent", 10.0)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_HORIZON);
        m.addProperty("20", MILESTONE_HARVEST);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_HORIZON.equals(effectId)) {
            // Reads radius_milestone_blocks directly instead of through getRadius, so the figure
            // shown is the unclamped config value.
            return milestone("horizon", fmt(num("radius_milestone_blocks", 6.0)));
        }
        if (MILESTONE_HARVEST.equals(effectId)) {
            return milestone("harvest", getHarvestMaxCharges(), fmt(getHarvestManaPercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // getRadius(1) always reports the radius before the milestone, while the range follows
        // spellLevel.
        return new Object[]{fmt(getRadius(1)), fmt(getHoldTicks() / 20.0), getTickHits(),
                fmt(getTickBase()), fmt(getTickRatio()), fmt(getPlayerFallCapPercent()),
                fmt(getProjectileRange(spellLevel))};
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // The superclass's start logic runs before the sound is started.
        super.onCastStart(player, spellLevel);
        ArcaneSpellManager.startSingularitySound(player, getProjectileRange(spellLevel));
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        ArcaneSpellManager.castSingularity(player, this, spellLevel);
    }
}
