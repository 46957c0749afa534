/*
 * Defines the knight flail spell, which acts on a single locked target. findTarget asks
 * SpellProjectileLauncher for a lock target within the clamped range. getCastBlockedMessage uses
 * that lookup to refuse a cast when no target is found, and onCastComplete repeats the lookup
 * before handing the target to KnightSpellManager.startFlail. The milestone table grants a stun at
 * level 10, whose duration comes from the inherited stun getter, and an armor break at level 20,
 * with percent and duration clamped here.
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

/**
 * Fléau — frappe la cible verrouillée à portée du joueur.
 */
public class KnightFlailSpellDefinition extends KnightSpellDefinition {

    public static final KnightFlailSpellDefinition INSTANCE = new KnightFlailSpellDefinition();
    public static final String ID = "knight_flail";

    /** Palier 2 (niveau 20) : entaille le blindage de la cible. */
    public static final String MILESTONE_ARMOR_BREAK = "armor_break";

    private KnightFlailSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_FLAIL_BOOK.get(); }
    /**
     * This is the cheapest and fastest of these knight spells: cost 10 and a cooldown of 100
     * ticks, which is 5 seconds.
     */
    @Override protected int defaultCost() { return 10; }
    @Override protected int defaultCooldownTicks() { return 100; }
    @Override public double getDefaultBaseDamage() { return 8.0; }
    @Override public double getDefaultRatioPercent() { return 80.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 6.0; }
    /**
     * 10 ticks of stun, which the milestone text shows as half a second after dividing by 20.0.
     */
    @Override public int getDefaultStunDurationTicks() { return 10; }

    /**
     * One constant serves both the config default and the fallback in getRange, so the two cannot
     * drift apart.
     */
    private static final double DEFAULT_RANGE = 4.0;

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", DEFAULT_RANGE);

        // Palier « entaille de blindage »
        entry.addProperty("armor_break_percent", 15.0);
        // getArmorBreakTicks clamps this to 1..600 ticks, and getArmorBreakPercent clamps the
        // percent to 1..90.
        entry.addProperty("armor_break_duration_ticks", 60);
    }

    public double getRange() { return Math.max(1.5, Math.min(8.0, cfg("range_blocks", DEFAULT_RANGE))); }

    public double getArmorBreakPercent() { return Math.max(1.0, Math.min(90.0, cfg("armor_break_percent", 15.0))); }
    public int getArmorBreakTicks() { return (int) Math.max(1, Math.min(600, cfg("armor_break_duration_ticks", 60.0))); }

    // ── Paliers ──

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // The stun milestone uses a literal id rather than a constant; getMilestoneDescription
        // matches the same literal, so both must change together.
        milestones.addProperty("10", "stun");
        milestones.addProperty("20", MILESTONE_ARMOR_BREAK);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if ("stun".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_flail.milestone.stun", fmt(getStunDurationTicks() / 20.0));
        }
        // With the defaults, the text reads 15 percent over 3 seconds (60 ticks / 20.0).
        if (MILESTONE_ARMOR_BREAK.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_flail.milestone.armor_break",
                    fmt(getArmorBreakPercent()), fmt(getArmorBreakTicks() / 20.0));
        }
        return super.getMilestoneDescription(effectId);
    }

    // ── Grimoire ──

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_("spell.aylelrpgspells.knight_flail.grimoire.line", fmt(getRange())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{fmt(getRange())};
    }

    // ── Ciblage verrouillé & conditions ──

    public LivingEntity findTarget(ServerPlayer player) {
        // The lookup uses the clamped range, so a configured 20 blocks searches only 8.
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Returns null when a target is found, and otherwise a no-target message that embeds the
        // spell's name component.
        return findTarget(player) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target", Component.m_237115_(getNameKey()))
                : null;
    }

    // ── Déclenchement ──

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The lookup runs again here, independently of the earlier check; if no target is found
        // now, the method returns without calling the manager.
        LivingEntity target = findTarget(player);
        if (target == null) return;
        KnightSpellManager.startFlail(player, this, spellLevel, target);
    }
}
