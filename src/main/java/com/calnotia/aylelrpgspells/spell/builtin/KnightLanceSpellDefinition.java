/*
 * Defines the knight lance spell as one shared instance. It supplies per-hit damage defaults, a
 * cost of 20 and a 200-tick cooldown. It writes its own keys into the spell's JSON entry and reads
 * them back through getters that clamp each value to a fixed range. Milestone ids map levels 10
 * and 20 to the lift and launch effects, whose descriptions show the clamped values. Casting
 * depends on a locked target: getCastBlockedMessage refuses when findTarget finds none, and
 * onCastComplete repeats the lookup before passing player, spell, level and target to
 * KnightSpellManager.startLance.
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

public class KnightLanceSpellDefinition extends KnightSpellDefinition {

    /**
     * The private constructor below keeps this the only instance, and onCastComplete passes it to
     * the manager as the spell.
     */
    public static final KnightLanceSpellDefinition INSTANCE = new KnightLanceSpellDefinition();
    public static final String ID = "knight_lance";

    public static final String MILESTONE_LIFT = "lift";
    public static final String MILESTONE_LAUNCH = "launch";

    /**
     * Used both as the written default and as the read fallback of range_blocks, so a missing key
     * and a fresh config agree.
     */
    private static final double DEFAULT_RANGE = 5.0;

    private KnightLanceSpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.KNIGHT_LANCE_BOOK.get(); }
    @Override protected int defaultCost() { return 20; }
    @Override protected int defaultCooldownTicks() { return 200; }

    @Override public double getDefaultBaseDamage() { return 4.5; }
    // 45% d'endurance PAR coup.
    @Override public double getDefaultRatioPercent() { return 45.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.05; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.05; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("_comment_damage", "base_damage et ratio_percent : chiffres PAR COUP (3 coups).");
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("lift_blocks", 2.0);
        entry.addProperty("launch_chance_percent", 30.0);
        entry.addProperty("launch_blocks", 10.0);
        entry.addProperty("_comment_player_fall",
            "Joueur envole : la chute lui coute au plus ce % de sa vie maximale (les monstres prennent la chute complete).");
        entry.addProperty("player_fall_max_health_percent", 10.0);
    }

    public double getRange() {
        // Clamped to 2–8 blocks: a configured 12 yields 8, a 1 yields 2, and a missing key yields
        // 5.
        return Math.max(2.0, Math.min(8.0, cfg("range_blocks", DEFAULT_RANGE)));
    }

    public double getLiftBlocks() {
        return Math.max(0.5, Math.min(6.0, cfg("lift_blocks", 2.0)));
    }

    public double getLaunchChance() {
        // Percent kept within 0–100, so a configured 150 behaves as 100 and a negative value as 0.
        return Math.max(0.0, Math.min(100.0, cfg("launch_chance_percent", 30.0)));
    }

    public double getLaunchBlocks() {
        return Math.max(2.0, Math.min(30.0, cfg("launch_blocks", 10.0)));
    }

    public double getPlayerFallCapPercent() {
        return Math.max(0.0, Math.min(100.0, cfg("player_fall_max_health_percent", 10.0)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // Keys are spell levels written as strings; values are the effect ids tested in
        // getMilestoneDescription.
        milestones.addProperty("10", MILESTONE_LIFT);
        milestones.addProperty("20", MILESTONE_LAUNCH);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LIFT.equals(effectId)) {
            // fmt trims the clamped value for display, so the default lift of 2.0 shows as "2".
            return Component.m_237110_("spell.aylelrpgspells.knight_lance.milestone.lift",
                fmt(getLiftBlocks()));
        }
        if (MILESTONE_LAUNCH.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.knight_lance.milestone.launch",
                fmt(getLaunchChance()), fmt(getLaunchBlocks()), fmt(getPlayerFallCapPercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_("spell.aylelrpgspells.knight_lance.grimoire.line",
            fmt(getRange())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{ fmt(getRange()) };
    }

    /** L'ennemi sur lequel le joueur vise, à portée de sort. */
    public LivingEntity findTarget(ServerPlayer player) {
        // The search distance is the clamped range, so the lock never reaches past 8 blocks
        // whatever the config says.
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
        // On this path no damage is dealt and no cooldown is started here.
        if (target == null) {
            return; // garde-fou : la cible a disparu entre blocage et fin de cast
        }
        KnightSpellManager.startLance(player, this, spellLevel, target);
    }
}
