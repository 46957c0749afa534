/*
 * Defines the water spout spell as a single shared instance that acts in two steps. When a target
 * is chosen, WaterMageSpellManager.chargeSpout starts a charge. The cast then passes this
 * instance, the skill level and that target to castSpout. The getters clamp the jet, pierce, ball,
 * second-jet and whirlpool values so the manager always reads bounded numbers. The milestones at
 * levels 10 and 20 enable the whirlpool and twin entries.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.WaterMageSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Jet d'eau : charge puis lance un jet percant ; paliers tourbillon et second jet. */
public class WaterSpoutSpellDefinition extends MageElementalSpellDefinition {
    /**
     * The constructor is private, so this field is the only way to reach the spell.
     */
    public static final WaterSpoutSpellDefinition INSTANCE = new WaterSpoutSpellDefinition();
    public static final String ID = "water_spout";
    public static final String MILESTONE_WHIRLPOOL = "water_spout_whirlpool";
    public static final String MILESTONE_TWIN = "water_spout_twin";

    private WaterSpoutSpellDefinition() {
        super(ID, SpellElementType.EAU, 35, 3, 400, 30,
                20.7, 138.0, 10.35, 20.0,
                "cast_weave", true);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.WATER_SPOUT_BOOK.get();
    }

    @Override
    public List<String> getAllowedCardIds() {
        // Shares the water bubble card list, so any change there applies here too.
        return WaterBubbleSpellDefinition.ALLOWED_CARD_IDS;
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // These defaults match the fallbacks used by the getters below; keep the two in step.
        entry.addProperty("pierce_damage_percent", 50.0d);
        entry.addProperty("jet_width_blocks", 1.1d);
        entry.addProperty("jet_speed_blocks_per_tick", 2.5d);
        entry.addProperty("ball_ticks", 20);
        entry.addProperty("ball_ticks_milestone", 40);
        entry.addProperty("whirlpool_radius_blocks", 4.0d);
        entry.addProperty("second_jet_percent", 60.0d);
    }

    /**
     * Pierce and second-jet percents are only floored at 0, so values above 100 pass through
     * unchanged.
     */
    public double getPierceDamagePercent() { return Math.max(0.0d, num("pierce_damage_percent", 50.0d)); }
    public double getJetWidth() { return Math.max(0.3d, Math.min(4.0d, num("jet_width_blocks", 1.1d))); }
    /**
     * Clamped to 0.5..8 blocks per tick; the default 2.5 covers 50 blocks per second at 20 ticks
     * per second.
     */
    public double getJetSpeed() { return Math.max(0.5d, Math.min(8.0d, num("jet_speed_blocks_per_tick", 2.5d))); }
    /**
     * Both ball durations are held to 1..200 ticks; the defaults are 20 ticks normally and 40 for
     * the milestone key.
     */
    public int getBallTicks() { return Math.max(1, Math.min(200, whole("ball_ticks", 20))); }
    public int getBallTicksMilestone() { return Math.max(1, Math.min(200, whole("ball_ticks_milestone", 40))); }
    public double getWhirlpoolRadius() { return Math.max(0.5d, Math.min(12.0d, num("whirlpool_radius_blocks", 4.0d))); }
    public double getSecondJetPercent() { return Math.max(0.0d, num("second_jet_percent", 60.0d)); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_WHIRLPOOL);
        milestones.addProperty("20", MILESTONE_TWIN);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_WHIRLPOOL.equals(effectId)) {
            // Shows ticks as seconds and the radius: the defaults give "2" and "4".
            return milestone("whirlpool", fmt(getBallTicksMilestone() / 20.0d), fmt(getWhirlpoolRadius()));
        }
        if (MILESTONE_TWIN.equals(effectId)) {
            return milestone("twin", fmt(getSecondJetPercent()));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int skillLevel) {
        // The range comes from the inherited getProjectileRange for this level, and the ball
        // duration is shown in seconds, so 20 ticks becomes "1".
        return new Object[]{ fmt(getProjectileRange(skillLevel)), fmt(getPierceDamagePercent()), fmt(getBallTicks() / 20.0d) };
    }

    @Override
    protected void onTargetChosen(ServerPlayer player, int skillLevel, LivingEntity target) {
        // Only starts the charge; the skill level and target are not used until cast.
        WaterMageSpellManager.chargeSpout(player);
    }

    @Override
    protected void cast(ServerPlayer player, int skillLevel, LivingEntity target) {
        // The chosen target is forwarded so the manager can direct the jet at it.
        WaterMageSpellManager.castSpout(player, this, skillLevel, target);
    }
}
