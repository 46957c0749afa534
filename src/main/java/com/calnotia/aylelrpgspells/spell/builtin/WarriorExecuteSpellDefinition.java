/*
 * Defines a warrior finishing strike. It can only be cast at a locked target within short range
 * whose health percent is below a threshold. It costs a percentage of max endurance when
 * LevelingBridge reports any, and otherwise the mana cost. getCastBlockedMessage first applies the
 * superclass weapon check, then the target and threshold checks. onCastComplete finds the target
 * again and queues the actual strike with WarriorSpellManager. The milestones add a resource
 * refund on kill and raise the threshold.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.WarriorSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class WarriorExecuteSpellDefinition extends WarriorSpellDefinition {
    /**
     * The single shared instance; the constructor is private.
     */
    public static final WarriorExecuteSpellDefinition INSTANCE = new WarriorExecuteSpellDefinition();
    public static final String ID = "warrior_execute";

    // Milestone effect ids.
    public static final String MILESTONE_KILL_REFUND = "kill_refund";
    public static final String MILESTONE_HIGHER_THRESHOLD = "higher_threshold";

    // Config defaults.
    private static final double DEFAULT_COST_PERCENT = 15.0;
    private static final double DEFAULT_RANGE = 4.0;
    private static final double DEFAULT_THRESHOLD = 25.0;
    private static final double DEFAULT_HIGHER = 30.0;
    private static final double DEFAULT_REFUND = 120.0;

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.WARRIOR_EXECUTE_BOOK.get(); }
    /**
     * Defaults handed to the superclass hooks: a base cost of 0 and a 15-tick cooldown.
     */
    @Override protected int defaultCost() { return 0; }
    @Override protected int defaultCooldownTicks() { return 15; }

    @Override public double getDefaultBaseDamage() { return 9.2; }
    @Override public double getDefaultRatioPercent() { return 92.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 6.9; }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 8.0, "ratio_percent", 80.0, "standalone_base_damage", 6.0);
    }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("endurance_cost_percent_of_max", DEFAULT_COST_PERCENT);
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("health_threshold_percent", DEFAULT_THRESHOLD);
        entry.addProperty("higher_threshold_percent", DEFAULT_HIGHER);
        entry.addProperty("kill_refund_percent", DEFAULT_REFUND);
    }

    public double getCostPercent() {
        // Clamped to 0-100, so the endurance cost never exceeds the player's maximum.
        return Math.max(0.0, Math.min(100.0,
                JsonConfigManager.getSpellDouble(ID, "endurance_cost_percent_of_max", DEFAULT_COST_PERCENT)));
    }

    public double getRange() {
        // Clamped to 1-8 blocks whatever the config says; findTarget uses this value.
        return Math.max(1.0, Math.min(8.0, JsonConfigManager.getSpellDouble(ID, "range_blocks", DEFAULT_RANGE)));
    }

    /** The health threshold live at this level (the milestone swaps in the higher one). */
    public double getThresholdPercent(int spellLevel) {
        // The milestone alone decides which key is read. Neither value is clamped, and the higher
        // one is not checked to be above the base one.
        return hasMilestone(MILESTONE_HIGHER_THRESHOLD, spellLevel)
                ? JsonConfigManager.getSpellDouble(ID, "higher_threshold_percent", DEFAULT_HIGHER)
                : JsonConfigManager.getSpellDouble(ID, "health_threshold_percent", DEFAULT_THRESHOLD);
    }

    @Override
    public double getResourceCost(ServerPlayer player, int spellLevel) {
        double max = LevelingBridge.getMaxEndurance(player);
        // With 200 max endurance at 15 percent, the cost is 30. When max is 0 or less, the cost
        // falls back to getManaCost.
        return max > 0.0 ? max * getCostPercent() / 100.0 : getManaCost();
    }

    @Override
    public Component getGrimoireCostLine() {
        // Shows the percent rather than an amount, because the amount depends on each player's max
        // endurance.
        return Component.m_237110_("spell.aylelrpgspells.grimoire.cost_endurance_percent",
                new Object[]{fmt(getCostPercent())});
    }

    /** 10 -> kill refund · 20 -> higher threshold. */
    @Override
    public JsonObject getDefaultMilestones() {
        // By default, level 20 raises the threshold from 25 to 30 percent.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_KILL_REFUND);
        milestones.addProperty("20", MILESTONE_HIGHER_THRESHOLD);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_KILL_REFUND.equals(effectId)) {
            // Shows the raw config value; onCastComplete clamps it at 0 when computing the refund.
            return Component.m_237110_("spell.aylelrpgspells.warrior_execute.milestone.kill_refund",
                    new Object[]{fmt(JsonConfigManager.getSpellDouble(ID, "kill_refund_percent", DEFAULT_REFUND))});
        }
        if (MILESTONE_HIGHER_THRESHOLD.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.warrior_execute.milestone.higher_threshold",
                    new Object[]{fmt(JsonConfigManager.getSpellDouble(ID, "higher_threshold_percent", DEFAULT_HIGHER))});
        }
        // Other ids go to the superclass description.
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_("spell.aylelrpgspells.warrior_execute.grimoire.condition",
                new Object[]{fmt(getThresholdPercent(spellLevel)), fmt(getRange())}));
    }

    /** %1$s = health threshold, %2$s = Endurance cost %. */
    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[]{fmt(getThresholdPercent(spellLevel)), fmt(getCostPercent())};
    }

    /** The lock target within the spell's range. */
    private LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    /**
     * The check is strict: a 20-max target at 5 health is exactly 25 percent and fails the default
     * threshold, while 4.5 health (22.5 percent) passes. A max of 0 never passes, which also
     * avoids dividing by zero.
     */
    private static boolean isLowEnough(LivingEntity target, double thresholdPercent) {
        float max = target.m_21233_();
        return max > 0.0f && target.m_21223_() / max * 100.0 < thresholdPercent;
    }

    /** Blocks the cast unless a target below the health threshold is in range. */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // The superclass weapon check runs first, and its message is returned unchanged.
        Component weapon = super.getCastBlockedMessage(player, spellLevel);
        if (weapon != null) return weapon;
        LivingEntity target = findTarget(player);
        if (target == null) {
            return Component.m_237110_("message.aylelrpgspells.cast.no_target",
                    new Object[]{Component.m_237115_(getNameKey())});
        }
        double threshold = getThresholdPercent(spellLevel);
        // A null result lets the cast proceed.
        return isLowEnough(target, threshold) ? null : Component.m_237110_(
                "message.aylelrpgspells.cast.execute_threshold",
                new Object[]{Component.m_237115_(getNameKey()), fmt(threshold)});
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The strike itself is queued to the warrior manager.
        LivingEntity target = findTarget(player);
        if (target == null) return; // the target may have left range since the cast started
        // The target is found again here, so it may differ from the one checked when the cast was
        // allowed.
        WarriorSpellManager.Stance stance = WarriorSpellManager.stanceOf(player);
        // Falls back to ONE_HAND so a gesture name is always built.
        if (stance == null) stance = WarriorSpellManager.Stance.ONE_HAND;
        SpellCastManager.broadcastGesture(player, stance.gesture("cast_warrior_execute"));
        // The refund is the current cost times the refund percent: 30 * 120 / 100 = 36, which is
        // more than was spent. It is 0 without the milestone.
        double refundMana = hasMilestone(MILESTONE_KILL_REFUND, spellLevel)
                ? getResourceCost(player, spellLevel)
                * Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "kill_refund_percent", DEFAULT_REFUND)) / 100.0
                : 0.0;
        // consumeRage runs here every time the strike is queued, and its result is passed along
        // with the target and refund.
        WarriorSpellManager.queueExecute(player, this, spellLevel, target, refundMana,
                WarriorSpellManager.consumeRage(player));
    }

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private WarriorExecuteSpellDefinition() {}
}
