/*
 * Defines the Archer's backward-leap shot. Costs, cooldown, damage scaling and range are fixed
 * overrides. Leap distance, arrow speed, slow and root come from per-spell config keys, which
 * addSpecificConfigDefaults seeds with the same fallbacks the getters use. Because the cast lasts
 * 0 ticks, onCastComplete does all the work: it broadcasts a gesture and passes every resolved
 * value to ArcherSpellManager.disengage. The milestones at levels 10 and 20 switch the leap
 * distance and change the root duration from 0 to its configured value.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcherSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Tir de dégagement — sort d'Archer. L'Archer recule d'un bond en décochant une flèche ;
 * si elle touche, dégâts + ralentissement.
 *
 * Paliers :
 * - 10 : bond plus long (8 blocs par défaut) ;
 * - 20 : la flèche enracine aussi la cible (20 t par défaut).
 */
public class DisengageShotSpellDefinition extends ArcherSpellDefinition {
    public static final DisengageShotSpellDefinition INSTANCE = new DisengageShotSpellDefinition();

    public static final String ID = "disengage_shot";
    public static final String MILESTONE_LONG_LEAP = "long_leap";
    public static final String MILESTONE_ROOT = "root";
    /** Geste diffusé au lancement (le sort n'a pas d'animation de cast). */
    public static final String GESTURE = "cast_disengage_shot";

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.DISENGAGE_SHOT_BOOK.get(); }
    @Override protected int defaultCost() { return 15; }
    @Override protected int defaultCooldownTicks() { return 200; }
    @Override public int getCastDurationTicks() { return 0; }
    @Override public String getDefaultCastAnimation() { return ""; }
    @Override public double getDefaultBaseDamage() { return 6.9; }
    @Override public double getDefaultRatioPercent() { return 69.0; }
    // 0.1 par niveau de sort, sur la base et sur le ratio du projectile.
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.45; } // base_damage × 0,5
    /**
     * Older defaults for three keys, each below the current value: 6.0 instead of 6.9, 60 instead
     * of 69, and 3.0 instead of 3.45.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 6.0, "ratio_percent", 60.0, "standalone_base_damage", 3.0);
    }
    @Override public double getDefaultProjectileRange() { return 20.0; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Each key is read back later with an identical fallback number, so an entry missing from
        // the config behaves like these seeded defaults.
        entry.addProperty("leap_blocks", 6.0);
        entry.addProperty("long_leap_blocks", 8.0);
        entry.addProperty("projectile_speed_blocks_per_tick", 2.0);
        entry.addProperty("slow_percent", 30);
        entry.addProperty("slow_duration_ticks", 40);
        entry.addProperty("root_duration_ticks", 20);
    }

    /** Distance de recul (le palier 10 {@code long_leap} utilise la distance longue). */
    public double getLeapBlocks(int spellLevel) {
        // With defaults, a level that has long_leap gives 8.0 and any other level gives 6.0. A
        // configured 20 is clamped to 16 and a negative value to 0.
        double blocks = hasMilestone(MILESTONE_LONG_LEAP, spellLevel)
                ? cfg("long_leap_blocks", 8.0) : cfg("leap_blocks", 6.0);
        return Math.max(0.0, Math.min(16.0, blocks));
    }

    /** Vitesse de la flèche de dégagement. */
    public float getArrowSpeed() {
        // Only a lower bound applies: a configured 0 or negative speed becomes 0.3, and large
        // values pass unchanged.
        return (float) Math.max(0.3, cfg("projectile_speed_blocks_per_tick", 2.0));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // Keys are milestone levels written as strings. Values are the effect ids that
        // getMilestoneDescription compares against.
        milestones.addProperty("10", MILESTONE_LONG_LEAP);
        milestones.addProperty("20", MILESTONE_ROOT);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONG_LEAP.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.disengage_shot.milestone.long_leap", fmt(cfg("long_leap_blocks", 8.0)));
        }
        if (MILESTONE_ROOT.equals(effectId)) {
            // Root ticks are divided by 20.0 to give seconds, so the default 20 ticks becomes 1.0
            // before formatting.
            return Component.m_237110_(
                    "spell.aylelrpgspells.disengage_shot.milestone.root", fmt(cfgInt("root_duration_ticks", 20) / 20.0));
        }
        // Effect ids other than the two above fall back to the parent's description.
        return super.getMilestoneDescription(effectId);
    }

    /** Grimoire : distance de recul (longue au palier 10) + ralentissement au contact. */
    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_(
                "spell.aylelrpgspells.disengage_shot.grimoire.leap",
                fmt(getLeapBlocks(spellLevel)), cfgInt("slow_percent", 30),
                fmt(cfgInt("slow_duration_ticks", 40) / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Uses the same three values and the same order as the grimoire line: leap blocks, slow
        // percent, then slow seconds (default 40 ticks gives 2.0).
        return new Object[]{fmt(getLeapBlocks(spellLevel)), cfgInt("slow_percent", 30),
                fmt(cfgInt("slow_duration_ticks", 40) / 20.0)};
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Pas d'animation de cast sur un sort à 0 tick : le geste est diffusé ici.
        SpellCastManager.broadcastGesture(player, GESTURE);
        // A root duration of 0 is passed when the root milestone is missing. Range and leap depend
        // on the spell level, while arrow speed does not.
        ArcherSpellManager.disengage(player, this, spellLevel, getProjectileRange(spellLevel), getArrowSpeed(),
                getLeapBlocks(spellLevel), cfgInt("slow_percent", 30), cfgInt("slow_duration_ticks", 40),
                hasMilestone(MILESTONE_ROOT, spellLevel) ? cfgInt("root_duration_ticks", 20) : 0);
    }

    private DisengageShotSpellDefinition() { }
}
