/*
 * Defines the knight cross spell as one shared instance. It sets a fixed cost, cooldown and damage
 * defaults, and writes config defaults for the moving cross and its two milestones. Getters read
 * those keys back and clamp them to fixed ranges. The clamped values feed the player-facing texts
 * (milestone descriptions, grimoire line, description arguments) and also
 * KnightSpellManager.startCross, which onCastComplete calls with this instance once the cast
 * finishes. The milestone table maps level 10 to the second cross and level 20 to the consecrated
 * blade, and the description branches match on those same ids.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.KnightSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Croix — croix projetée devant le joueur qui balaie le terrain.
 */
public class KnightCrossSpellDefinition extends KnightSpellDefinition {

    /**
     * This is the only instance, since the constructor is private; onCastComplete passes this same
     * object to KnightSpellManager along with the player and level.
     */
    public static final KnightCrossSpellDefinition INSTANCE = new KnightCrossSpellDefinition();
    public static final String ID = "knight_cross";

    /** Palier 1 (niveau 10) : une seconde croix, plus petite, aux dégâts réduits. */
    public static final String MILESTONE_ECHO = "second_cross";
    /** Palier 2 (niveau 20) : la Lame consacrée — vitesse et dégâts des coups normaux augmentés. */
    public static final String MILESTONE_CONSECRATED = "consecrated_blade";

    private KnightCrossSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_CROSS_BOOK.get(); }
    /**
     * Cost 40 and a cooldown of 700 ticks, which is 35 seconds at the 20 ticks per second the
     * texts below divide by.
     */
    @Override protected int defaultCost() { return 40; }
    @Override protected int defaultCooldownTicks() { return 700; }
    @Override public double getDefaultBaseDamage() { return 20.0; }
    @Override public double getDefaultRatioPercent() { return 200.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.2; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.2; }
    @Override public double getDefaultStandaloneBaseDamage() { return 15.0; }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Each key written here has a getter below whose cfg call repeats the same fallback
        // number, so changing a default means changing both places.
        entry.addProperty("range_blocks", 12.0);
        entry.addProperty("width_blocks", 2.5);
        entry.addProperty("speed_blocks_per_tick", 0.7);

        // The underscore-prefixed entries only carry explanatory text in the config; no getter in
        // this class reads them.
        entry.addProperty("_comment_echo", "Palier 10 : 2e X plus petit, second_cross_damage_percent des degats.");
        entry.addProperty("second_cross_damage_percent", 60.0);
        entry.addProperty("second_cross_scale", 0.65);

        entry.addProperty("_comment_consecrated",
                "Palier 20 (Lame consacree) : meme effet que Lame au clair du Degaine (vitesse et degats des coups normaux, %).");
        entry.addProperty("consecrated_bonus_percent", 5.0);
        entry.addProperty("consecrated_duration_ticks", 100);
    }

    // Bornes appliquées aux valeurs lues dans la config.
    public double getRange() { return Math.max(3.0, Math.min(32.0, cfg("range_blocks", 12.0))); }
    /**
     * Width is clamped to 0.5..8 blocks, so a configured 10 gives 8 and 0.2 gives 0.5; range and
     * speed follow the same clamping pattern with their own bounds.
     */
    public double getWidth() { return Math.max(0.5, Math.min(8.0, cfg("width_blocks", 2.5))); }
    public double getSpeed() { return Math.max(0.2, Math.min(3.0, cfg("speed_blocks_per_tick", 0.7))); }

    public double getSecondCrossFactor() {
        // The percent is clamped to 0..200 and then turned into a factor, so the default 60 gives
        // 0.6 and a configured 250 gives 2.0.
        return Math.max(0.0, Math.min(200.0, cfg("second_cross_damage_percent", 60.0))) / 100.0;
    }

    public double getSecondCrossScale() {
        // The scale is capped at 1.0, so the second cross is never larger than the first, and
        // floored at 0.2.
        return Math.max(0.2, Math.min(1.0, cfg("second_cross_scale", 0.65)));
    }

    /**
     * Math.rint rounds to the nearest whole percent before clamping, so 5.4 gives 5, and 0.3
     * rounds to 0 and is then lifted to 1.
     */
    public double getConsecratedPercent() { return Math.max(1.0, Math.min(100.0, Math.rint(cfg("consecrated_bonus_percent", 5.0)))); }
    /**
     * The duration is clamped to 20..1200 ticks, and the int cast after clamping drops any
     * fractional part of the config value.
     */
    public int getConsecratedTicks() { return (int) Math.max(20, Math.min(1200, cfg("consecrated_duration_ticks", 100.0))); }

    // ── Paliers ──

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_ECHO);
        milestones.addProperty("20", MILESTONE_CONSECRATED);
        return milestones;
    }

    /**
     * Milestone texts show the factor back as a percent (0.6 gives 60) and ticks as seconds (100 /
     * 20.0 gives 5); any other id falls through to the superclass.
     */
    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_ECHO.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_cross.milestone.second_cross",
                    fmt(getSecondCrossFactor() * 100));
        }
        if (MILESTONE_CONSECRATED.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_cross.milestone.consecrated_blade",
                    fmt(getConsecratedTicks() / 20.0), fmt(getConsecratedPercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ── Grimoire ──

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Range and width are shown from the clamped getters, so the grimoire never displays an
        // out-of-bounds config value.
        return List.of(Component.m_237110_("spell.aylelrpgspells.knight_cross.grimoire.line",
                fmt(getRange()), fmt(getWidth())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Only the range is passed, and spellLevel is not used here.
        return new Object[]{fmt(getRange())};
    }

    // ── Déclenchement ──

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Everything the spell does on completion is delegated to KnightSpellManager, with this
        // definition supplying its clamped values.
        KnightSpellManager.startCross(player, this, spellLevel);
    }
}
