/*
 * Defines the knight draw slash spell as one shared instance, with its cost, cooldown, damage
 * defaults and config keys for range, arc and target counts. Target count is the only value here
 * that depends on spell level. getTargets adds the extra targets once hasMilestone reports the
 * level-10 milestone, and that count flows into both the grimoire line and the description
 * arguments. Level 20 grants the drawn blade bonus, whose percent and duration are clamped here.
 * onCastComplete hands the player, this instance and the level to
 * KnightSpellManager.startDrawSlash.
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
 * Degaine — fauche en arc devant le joueur.
 */
public class KnightDrawSlashSpellDefinition extends KnightSpellDefinition {

    public static final KnightDrawSlashSpellDefinition INSTANCE = new KnightDrawSlashSpellDefinition();
    public static final String ID = "knight_draw_slash";

    /** Palier 1 (niveau 10) : la fauche touche plus de cibles. */
    public static final String MILESTONE_EXTRA_TARGETS = "extra_targets";
    /**
     * Palier 2 (niveau 20) : « Lame au clair » — vitesse d'attaque et dégâts
     * des coups normaux augmentés pendant un moment.
     */
    public static final String MILESTONE_DRAWN_BLADE = "drawn_blade";

    /**
     * A private constructor keeps INSTANCE as the only object of this class.
     */
    private KnightDrawSlashSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_DRAW_SLASH_BOOK.get(); }
    /**
     * Cost 25 and a cooldown of 240 ticks, which is 12 seconds, with base damage 14 and a 140
     * percent ratio.
     */
    @Override protected int defaultCost() { return 25; }
    @Override protected int defaultCooldownTicks() { return 240; }
    @Override public double getDefaultBaseDamage() { return 14.0; }
    @Override public double getDefaultRatioPercent() { return 140.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.15; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.15; }
    @Override public double getDefaultStandaloneBaseDamage() { return 11.0; }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", 4.0);
        entry.addProperty("arc_degrees", 120.0);
        // "targets" is the base target count and "extra_targets" is the bonus added at the
        // level-10 milestone; that config key has the same text as the milestone id.
        entry.addProperty("targets", 2);

        entry.addProperty("extra_targets", 2);

        entry.addProperty("_comment_drawn_blade",
                "Lame au clair (palier 20) : vitesse d'attaque et degats des coups normaux augmentes de ce % (entier), pendant drawn_blade_duration_ticks.");
        entry.addProperty("drawn_blade_bonus_percent", 5.0);
        entry.addProperty("drawn_blade_duration_ticks", 100);
    }

    public double getRange() { return Math.max(1.5, Math.min(8.0, cfg("range_blocks", 4.0))); }
    /**
     * The arc is clamped to 30..360 degrees, so a full circle is the widest allowed value.
     */
    public double getArcDegrees() { return Math.max(30.0, Math.min(360.0, cfg("arc_degrees", 120.0))); }
    /**
     * Truncated to an int after clamping to 0..20, so a configured 2.7 gives 2.
     */
    public int getExtraTargets() { return (int) Math.max(0, Math.min(20, cfg("extra_targets", 2.0))); }
    public int getDrawnBladeTicks() { return (int) Math.max(20, Math.min(1200, cfg("drawn_blade_duration_ticks", 100.0))); }
    /**
     * Rounded with rint, then clamped to 1..100, the same handling as the consecrated blade bonus
     * of the cross spell.
     */
    public double getDrawnBladePercent() { return Math.max(1.0, Math.min(100.0, Math.rint(cfg("drawn_blade_bonus_percent", 5.0)))); }

    public int getTargets(int spellLevel) {
        // The base is clamped to 1..20, so the count never drops below one; with the milestone
        // reached, the defaults give 2 + 2 = 4, and the total can reach 40.
        int base = (int) Math.max(1, Math.min(20, cfg("targets", 2.0)));
        return base + (hasMilestone(MILESTONE_EXTRA_TARGETS, spellLevel) ? getExtraTargets() : 0);
    }

    // ── Paliers ──

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_TARGETS);
        milestones.addProperty("20", MILESTONE_DRAWN_BLADE);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_TARGETS.equals(effectId)) {
            // The extra-target count is passed as a raw int, unlike the other arguments, which go
            // through fmt.
            return Component.m_237110_("spell.aylelrpgspells.knight_draw_slash.milestone.extra_targets", getExtraTargets());
        }
        if (MILESTONE_DRAWN_BLADE.equals(effectId)) {
            // The duration is shown in seconds, so the default 100 ticks reads as 5, followed by
            // the whole-number percent.
            return Component.m_237110_("spell.aylelrpgspells.knight_draw_slash.milestone.drawn_blade",
                    fmt(getDrawnBladeTicks() / 20.0), fmt(getDrawnBladePercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ── Grimoire ──

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // spellLevel is passed to getTargets so that the grimoire count includes the milestone
        // bonus only at levels that have it.
        return List.of(Component.m_237110_(
                "spell.aylelrpgspells.knight_draw_slash.grimoire.line",
                fmt(getArcDegrees()), fmt(getRange()), getTargets(spellLevel)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // These are the same three values as the grimoire line, in the same order: arc, range,
        // then target count.
        return new Object[]{fmt(getArcDegrees()), fmt(getRange()), getTargets(spellLevel)};
    }

    // ── Déclenchement ──

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Completion is delegated to KnightSpellManager with this instance, so the manager reads
        // the clamped arc, range and target getters from it.
        KnightSpellManager.startDrawSlash(player, this, spellLevel);
    }
}
