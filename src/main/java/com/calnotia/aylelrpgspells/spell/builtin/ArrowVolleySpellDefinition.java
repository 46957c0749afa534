/*
 * Arrow volley fires a fan of arrows in front of the player when the 10-tick cast completes,
 * passing count, spread, range, speed and milestone effects to ArcherSpellManager.fireVolley.
 * Getters clamp the config, so the manager always gets at least one arrow and a spread between 0
 * and 180 degrees. The pierce and slow milestones unlock at levels 10 and 20 and are sent as zero
 * until reached. Descriptions, grimoire lines and milestone texts read the same config keys the
 * cast uses.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ArcherSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Rajada frontal de flechas em leque. */
public class ArrowVolleySpellDefinition extends ArcherSpellDefinition {
    public static final ArrowVolleySpellDefinition INSTANCE = new ArrowVolleySpellDefinition();
    public static final String ID = "arrow_volley";
    public static final String MILESTONE_PIERCE = "pierce";
    public static final String MILESTONE_SLOW = "slow";

    private ArrowVolleySpellDefinition() {}

    @Override public String getId() { return ID; }
    @Override public Item getSpellItem() { return ModItems.ARROW_VOLLEY_BOOK.get(); }
    @Override protected int defaultCost() { return 25; }
    @Override protected int defaultCooldownTicks() { return 240; }
    @Override public int getCastDurationTicks() { return 10; }
    @Override public String getDefaultCastAnimation() { return "cast_arrow_volley"; }

    @Override public double getDefaultBaseDamage() { return 11.5D; }
    @Override public double getDefaultRatioPercent() { return 115.0D; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1D; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1D; }
    @Override public double getDefaultStandaloneBaseDamage() { return 4.6D; }
    /**
     * These are the legacy defaults for three keys, and they differ from the current defaults
     * above; for example, base damage is 10.0 here against 11.5.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("base_damage", 10.0D, "ratio_percent", 100.0D,
                "standalone_base_damage", 4.0D);
    }
    @Override public double getDefaultXpMultiplier() { return 0.5D; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("arrow_count", 7);
        entry.addProperty("spread_degrees", 50.0D);
        entry.addProperty("range_blocks", 16.0D);
        entry.addProperty("projectile_speed_blocks_per_tick", 2.0D);
        entry.addProperty("pierce_targets", 1);
        entry.addProperty("slow_percent", 15);
        entry.addProperty("slow_duration_ticks", 40);
    }

    /**
     * Arrow count is clamped to 1–32, so a config of 0 still fires one arrow and 50 fires 32.
     */
    public int getArrowCount() { return Math.max(1, Math.min(32, cfgInt("arrow_count", 7))); }
    /**
     * Spread is clamped to 0–180 degrees, so 270 becomes 180. Range has only a lower bound.
     */
    public double getSpread() { return Math.max(0.0D, Math.min(180.0D, cfg("spread_degrees", 50.0D))); }
    public double getRange() { return Math.max(2.0D, cfg("range_blocks", 16.0D)); }
    /**
     * Speed is floored at 0.3 blocks per tick and narrowed to float for the manager call.
     */
    public float getArrowSpeed() { return (float) Math.max(0.3D, cfg("projectile_speed_blocks_per_tick", 2.0D)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_PIERCE);
        milestones.addProperty("20", MILESTONE_SLOW);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // The pierce text shows the raw configured count, not the value floored at 0 that the cast
        // sends.
        if (MILESTONE_PIERCE.equals(effectId)) return Component.m_237110_("spell.aylelrpgspells.arrow_volley.milestone.pierce", cfgInt("pierce_targets", 1));
        // Duration ticks are divided by 20 to give seconds, so the default 40 shows as 2.
        if (MILESTONE_SLOW.equals(effectId)) return Component.m_237110_("spell.aylelrpgspells.arrow_volley.milestone.slow", cfgInt("slow_percent", 15), fmt(cfgInt("slow_duration_ticks", 40) / 20.0D));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_("spell.aylelrpgspells.arrow_volley.grimoire.volley", getArrowCount(), fmt(getSpread()), fmt(getRange())));
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] { getArrowCount(), fmt(getSpread()), fmt(getRange()) };
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        boolean slow = hasMilestone(MILESTONE_SLOW, spellLevel);
        // Pierce targets are floored at 0, so a negative config value never reaches the manager.
        // Without the pierce milestone 0 is sent, and the slow pair is 0 and 0 unless the slow
        // milestone is reached.
        ArcherSpellManager.fireVolley(player, this, spellLevel, getArrowCount(), getSpread(), getRange(), getArrowSpeed(),
                hasMilestone(MILESTONE_PIERCE, spellLevel) ? Math.max(0, cfgInt("pierce_targets", 1)) : 0,
                slow ? cfgInt("slow_percent", 15) : 0, slow ? cfgInt("slow_duration_ticks", 40) : 0);
    }
}
