/*
 * Defines the warrior shockwave spell as one shared instance with a 15-tick cast time instead of
 * the instant default. Length, width and wave speed come from config with bounds, and the level-20
 * milestone adds extra length. onCastStart broadcasts the stance gesture as the cast begins.
 * onCastComplete passes the resolved length, width, speed, whether uplift is unlocked, and the
 * consumed rage to WarriorSpellManager.startShockwave. No target is needed, so casting is gated
 * only by the inherited weapon-stance check.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.WarriorSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public class WarriorShockwaveSpellDefinition extends WarriorSpellDefinition {
    public static final WarriorShockwaveSpellDefinition INSTANCE = new WarriorShockwaveSpellDefinition();

    public static final String ID = "warrior_shockwave";
    /** Milestone : onde de choc prolongée. */
    public static final String MILESTONE_EXTRA_LENGTH = "extra_length";

    /**
     * Defaults for the keys written by addSpecificConfigDefaults; lengths and width are in blocks,
     * speed in blocks per tick.
     */
    private static final double DEFAULT_LENGTH = 7.0;
    private static final double DEFAULT_EXTRA_LENGTH = 2.0;
    private static final double DEFAULT_WIDTH = 3.0;
    private static final double DEFAULT_SPEED = 1.2;

    @Override public String getId() { return ID; }

    @Override
    public Item getSpellItem() { return ModItems.WARRIOR_SHOCKWAVE_BOOK.get(); }

    @Override protected int defaultCost() { return 35; }
    @Override protected int defaultCooldownTicks() { return 600; }

    @Override public int getCastDurationTicks() { return 15; }

    @Override public double getDefaultBaseDamage() { return 23.0; }
    @Override public double getDefaultRatioPercent() { return 230.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }

    @Override public double getDefaultStandaloneBaseDamage() { return 16.1; }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 20.0,
                "ratio_percent", 200.0,
                "standalone_base_damage", 14.0
        );
    }

    @Override public int getDefaultStunDurationTicks() { return 10; }

    @Override public double getDefaultXpMultiplier() { return 0.5; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("length_blocks", DEFAULT_LENGTH);
        entry.addProperty("extra_length_blocks", DEFAULT_EXTRA_LENGTH);
        entry.addProperty("width_blocks", DEFAULT_WIDTH);
        entry.addProperty("wave_speed_blocks_per_tick", DEFAULT_SPEED);
        entry.addProperty("uplift_strength", 0.65);
    }

    /**
     * The base length is floored at 1 block, and the extra length (floored at 0) is added once the
     * extra_length milestone is reached. With defaults that is 7 below level 20 and 7 + 2 = 9 from
     * it. Unlike width, there is no upper clamp.
     */
    public double getLength(int level) {
        double base = Math.max(1.0, JsonConfigManager.getSpellDouble(ID, "length_blocks", DEFAULT_LENGTH));
        return base + (hasMilestone(MILESTONE_EXTRA_LENGTH, level)
                ? Math.max(0.0, JsonConfigManager.getSpellDouble(ID, "extra_length_blocks", DEFAULT_EXTRA_LENGTH))
                : 0.0);
    }

    /**
     * Width is clamped to [1, 9] blocks and does not depend on level.
     */
    public double getWidth() {
        return Math.max(1.0, Math.min(9.0,
                JsonConfigManager.getSpellDouble(ID, "width_blocks", DEFAULT_WIDTH)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "uplift");
        milestones.addProperty("20", MILESTONE_EXTRA_LENGTH);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Shows the stun duration in seconds; a 10-tick stun gives 10 / 20.0 = 0.5, printed as
        // "0.5".
        if ("uplift".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells." + ID + ".milestone.uplift",
                    fmt(getStunDurationTicks() / 20.0));
        }
        if (MILESTONE_EXTRA_LENGTH.equals(effectId)) {
            // Shows the raw configured extra length, without the 0 floor that getLength applies.
            return Component.m_237110_("spell.aylelrpgspells." + ID + ".milestone.extra_length",
                    fmt(JsonConfigManager.getSpellDouble(ID, "extra_length_blocks", DEFAULT_EXTRA_LENGTH)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int level) {
        return List.of(Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.line",
                fmt(getLength(level)), fmt(getWidth())));
    }

    @Override
    public Object[] getDescriptionArgs(int level) {
        return new Object[] { fmt(getLength(level)), fmt(getWidth()) };
    }

    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        WarriorSpellManager.Stance stance = WarriorSpellManager.stanceOf(player);
        if (stance == null) stance = WarriorSpellManager.Stance.ONE_HAND;
        SpellCastManager.broadcastGesture(player, stance.gesture("cast_warrior_shockwave"));
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Wave speed is floored at 0.2 blocks per tick, so a zero or negative config value still
        // yields a positive speed. Rage is consumed as the last argument, after all other values
        // are resolved.
        WarriorSpellManager.startShockwave(player, this, spellLevel,
                getLength(spellLevel), getWidth(),
                Math.max(0.2, JsonConfigManager.getSpellDouble(ID, "wave_speed_blocks_per_tick", DEFAULT_SPEED)),
                hasMilestone("uplift", spellLevel),
                WarriorSpellManager.consumeRage(player));
    }

    private WarriorShockwaveSpellDefinition() {}
}
