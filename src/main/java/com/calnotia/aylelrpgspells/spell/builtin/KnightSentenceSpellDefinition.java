/*
 * Defines the knight sentence spell as one shared instance with a cost of 50, a 2400-tick cooldown
 * and heavy single-target damage defaults. Its config keys describe a wave zone of width by length
 * blocks, plus splash and slow values. The getters clamp each value, and the zone getters switch
 * to the wide sizes once the wide_wave milestone applies at the given level. The same getters feed
 * the grimoire line and the description arguments, so both show clamped figures. A cast needs a
 * locked target within range, which onCastComplete looks up again before passing it to
 * KnightSpellManager.startSentence.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.KnightSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class KnightSentenceSpellDefinition extends KnightSpellDefinition {

    public static final KnightSentenceSpellDefinition INSTANCE = new KnightSentenceSpellDefinition();
    public static final String ID = "knight_sentence";

    public static final String MILESTONE_WIDE = "wide_wave";
    public static final String MILESTONE_SLOW = "crushing_weight";

    private KnightSentenceSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_SENTENCE_BOOK.get(); }
    @Override protected int defaultCost() { return 50; }
    @Override protected int defaultCooldownTicks() { return 2400; }

    @Override public double getDefaultBaseDamage() { return 30.0; }
    // 350% d'endurance sur la cible principale.
    @Override public double getDefaultRatioPercent() { return 350.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.3; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.3; }
    @Override public double getDefaultStandaloneBaseDamage() { return 22.0; }
    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", 12.0);
        entry.addProperty("_comment_zone",
            "Onde : largeur x longueur (blocs) dans l'axe du coup, centree sur la cible ; les autres ennemis prennent splash_damage_percent.");
        entry.addProperty("zone_width_blocks", 3.0);
        entry.addProperty("zone_length_blocks", 5.0);
        entry.addProperty("wide_zone_width_blocks", 5.0);
        entry.addProperty("wide_zone_length_blocks", 7.0);
        entry.addProperty("splash_damage_percent", 50.0);
        entry.addProperty("slow_percent", 30.0);
        entry.addProperty("slow_duration_ticks", 100);
    }

    public double getRange() {
        return Math.max(3.0, Math.min(32.0, cfg("range_blocks", 12.0)));
    }

    public double getSplashFactor() {
        // Config holds a percent, but this returns a 0–1 factor: the default 50 becomes 0.5, and
        // displays multiply by 100 to show 50 again.
        return Math.max(0.0, Math.min(100.0, cfg("splash_damage_percent", 50.0))) / 100.0;
    }

    public int getSlowPercent() {
        // The cast truncates after clamping to 1–99, so a configured 30.9 gives 30.
        return (int) Math.max(1.0, Math.min(99.0, cfg("slow_percent", 30.0)));
    }

    public int getSlowTicks() {
        // Clamped to 20–1200 ticks; the milestone text divides by 20, so the default 100 reads as
        // 5 seconds.
        return (int) Math.max(20.0, Math.min(1200.0, cfg("slow_duration_ticks", 100.0)));
    }

    public double getZoneWidth(int spellLevel) {
        // Below the wide_wave level the width comes from zone_width_blocks (default 3), and from
        // that level on from wide_zone_width_blocks (default 5); either value is then clamped to
        // 1–16.
        return Math.max(1.0, Math.min(16.0,
            hasMilestone(MILESTONE_WIDE, spellLevel)
                ? cfg("wide_zone_width_blocks", 5.0) : cfg("zone_width_blocks", 3.0)));
    }

    public double getZoneLength(int spellLevel) {
        // Same switch as the width, with defaults 5 and 7 and a 1–24 clamp.
        return Math.max(1.0, Math.min(24.0,
            hasMilestone(MILESTONE_WIDE, spellLevel)
                ? cfg("wide_zone_length_blocks", 7.0) : cfg("zone_length_blocks", 5.0)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_WIDE);
        milestones.addProperty("20", MILESTONE_SLOW);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_WIDE.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_sentence.milestone.wide_wave",
                fmt(Math.max(1.0, Math.min(16.0, cfg("wide_zone_width_blocks", 5.0)))),
                fmt(Math.max(1.0, Math.min(24.0, cfg("wide_zone_length_blocks", 7.0)))));
        }
        if (MILESTONE_SLOW.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_sentence.milestone.crushing_weight",
                getSlowPercent(), fmt(getSlowTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Arguments in order are range, zone width, zone length and splash percent; the splash
        // factor is scaled back to a percent, so 0.5 shows as "50".
        return List.of(Component.m_237110_("spell.aylelrpgspells.knight_sentence.grimoire.line",
            fmt(getRange()), fmt(getZoneWidth(spellLevel)), fmt(getZoneLength(spellLevel)), fmt(getSplashFactor() * 100.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Depends on the level, so the zone sizes shown match what the wide_wave milestone gives
        // at that level.
        return new Object[]{ fmt(getRange()), fmt(getZoneWidth(spellLevel)),
            fmt(getZoneLength(spellLevel)), fmt(getSplashFactor() * 100.0) };
    }

    public LivingEntity findTarget(ServerPlayer player) {
        // Same lock search as the lance, but the range clamps to 3–32 blocks with a default of 12.
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        return findTarget(player) == null
            ? Component.m_237110_("message.aylelrpgspells.cast.no_target", Component.m_237115_(getNameKey()))
            : null;
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        LivingEntity target = findTarget(player);
        if (target == null) {
            return; // garde-fou : la cible a disparu entre blocage et fin de cast
        }
        KnightSpellManager.startSentence(player, this, spellLevel, target);
    }
}
