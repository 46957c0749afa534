/*
 * Defines the warrior unleashed spell: a short-range targeted strike tied to a rage counter and a
 * bleed effect. Range, rage needed to fill, bleed percent and duration, and rage decay timings
 * come from config, each clamped. The level-10 milestone swaps in the deep bleed percent, and the
 * level-20 milestone swaps in the smaller quick rage threshold. Casting needs a weapon stance and
 * a lock target in range; on completion it broadcasts a gesture and passes the target and consumed
 * rage to WarriorSpellManager.queueUnleashed. The slot counter reads rage charges from
 * WarriorRageClientEffect on the client and reports nothing on a server.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.client.WarriorRageClientEffect;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class WarriorUnleashedSpellDefinition extends WarriorSpellDefinition {
    public static final WarriorUnleashedSpellDefinition INSTANCE = new WarriorUnleashedSpellDefinition();

    public static final String ID = "warrior_unleashed";

    /** Milestone: l'effet saignement est renforcé. */
    public static final String MILESTONE_DEEP_BLEED = "deep_bleed";
    /** Milestone: la Rage se charge plus vite (palier 20). */
    public static final String MILESTONE_QUICK_RAGE = "quick_rage";

    /**
     * Defaults for the keys written in addSpecificConfigDefaults; tick values are shown as seconds
     * by dividing by 20, so 200 ticks show as "10".
     */
    private static final double DEFAULT_RANGE = 4.0;
    private static final int DEFAULT_RAGE_TO_FILL = 5;
    private static final int DEFAULT_QUICK_RAGE = 4;
    private static final int DEFAULT_RAGE_DECAY = 200;
    private static final int DEFAULT_RAGE_DECAY_STEP = 40;
    private static final double DEFAULT_BLEED = 10.0;
    private static final double DEFAULT_DEEP_BLEED = 15.0;
    private static final int DEFAULT_BLEED_TICKS = 100;

    @Override public String getId() { return ID; }

    @Override
    public Item getSpellItem() { return ModItems.WARRIOR_UNLEASHED_BOOK.get(); }

    @Override protected int defaultCost() { return 10; }
    @Override protected int defaultCooldownTicks() { return 80; }

    @Override public double getDefaultBaseDamage() { return 6.9; }
    @Override public double getDefaultRatioPercent() { return 69.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }

    @Override public double getDefaultStandaloneBaseDamage() { return 4.6; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("rage_to_fill", DEFAULT_RAGE_TO_FILL);
        entry.addProperty("quick_rage_to_fill", DEFAULT_QUICK_RAGE);
        entry.addProperty("rage_decay_ticks", DEFAULT_RAGE_DECAY);
        entry.addProperty("rage_decay_step_ticks", DEFAULT_RAGE_DECAY_STEP);
        entry.addProperty("bleed_percent", DEFAULT_BLEED);
        entry.addProperty("deep_bleed_percent", DEFAULT_DEEP_BLEED);
        entry.addProperty("bleed_duration_ticks", DEFAULT_BLEED_TICKS);
    }

    /**
     * Clamped to [1, 8] blocks; this value bounds both the blocked-cast check and the target
     * lookup at completion.
     */
    public double getRange() {
        return Math.max(1.0, Math.min(8.0,
                JsonConfigManager.getSpellDouble(ID, "range_blocks", DEFAULT_RANGE)));
    }

    /**
     * The milestone picks which key is read rather than adding to a base, so from level 20 the
     * quick value replaces the normal one (default 5 becomes 4). Either result is clamped to [1,
     * 20].
     */
    public int getRageToFill(int level) {
        int value = hasMilestone(MILESTONE_QUICK_RAGE, level)
                ? JsonConfigManager.getSpellInt(ID, "quick_rage_to_fill", DEFAULT_QUICK_RAGE)
                : JsonConfigManager.getSpellInt(ID, "rage_to_fill", DEFAULT_RAGE_TO_FILL);
        return Math.max(1, Math.min(20, value));
    }

    /**
     * The deep bleed percent likewise replaces the normal one from level 10 (10 becomes 15 by
     * default), clamped to [0, 100] so a config of 150 gives 100.
     */
    public double getBleedPercent(int level) {
        double value = hasMilestone(MILESTONE_DEEP_BLEED, level)
                ? JsonConfigManager.getSpellDouble(ID, "deep_bleed_percent", DEFAULT_DEEP_BLEED)
                : JsonConfigManager.getSpellDouble(ID, "bleed_percent", DEFAULT_BLEED);
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * Bleed duration and both decay timings share a floor of 20 ticks, so a config of 5 yields 20;
     * none of them has an upper bound.
     */
    public int getBleedDurationTicks() {
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "bleed_duration_ticks", DEFAULT_BLEED_TICKS));
    }

    public int getRageDecayTicks() {
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "rage_decay_ticks", DEFAULT_RAGE_DECAY));
    }

    public int getRageDecayStepTicks() {
        return Math.max(20, JsonConfigManager.getSpellInt(ID, "rage_decay_step_ticks", DEFAULT_RAGE_DECAY_STEP));
    }

    /**
     * Earlier defaults, including a rage decay of 300 ticks against the current 200.
     */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "rage_decay_ticks", 300.0,
                "base_damage", 6.0,
                "ratio_percent", 60.0,
                "standalone_base_damage", 4.0
        );
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // deep_bleed unlocks at level 10 and quick_rage at level 20; the getters above check these
        // ids through hasMilestone.
        milestones.addProperty("10", MILESTONE_DEEP_BLEED);
        milestones.addProperty("20", MILESTONE_QUICK_RAGE);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_DEEP_BLEED.equals(effectId)) {
            // Milestone lines show raw config values without the getters' clamps, so a configured
            // deep bleed of 150 reads 150 here while getBleedPercent returns 100.
            return Component.m_237110_("spell.aylelrpgspells." + ID + ".milestone.deep_bleed",
                    fmt(JsonConfigManager.getSpellDouble(ID, "deep_bleed_percent", DEFAULT_DEEP_BLEED)));
        }
        if (MILESTONE_QUICK_RAGE.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells." + ID + ".milestone.quick_rage",
                    JsonConfigManager.getSpellInt(ID, "quick_rage_to_fill", DEFAULT_QUICK_RAGE));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int level) {
        // Passes the rage threshold as an int and converts each tick value to seconds. With
        // defaults below level 10 the arguments are 5, "10", "5", "10" and "2".
        return List.of(Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.rage",
                getRageToFill(level), fmt(getBleedPercent(level)),
                fmt(getBleedDurationTicks() / 20.0),
                fmt(getRageDecayTicks() / 20.0),
                fmt(getRageDecayStepTicks() / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs(int level) {
        return new Object[] { getRageToFill(level), fmt(getBleedPercent(level)),
                fmt(getBleedDurationTicks() / 20.0) };
    }

    /** Client-safe: le détenteur voit la Rage en charges sur le slot. */
    @Override
    public int getClientSlotCounter() {
        // The physical side is checked first, so a dedicated server returns 0 without ever calling
        // WarriorRageClientEffect.
        return FMLEnvironment.dist == Dist.CLIENT
                ? WarriorRageClientEffect.ownCharges() : 0;
    }

    /** Client-safe: indique si la Rage est pleine. */
    @Override
    public boolean isClientSlotCounterFull() {
        // The short-circuit && keeps the client call from running on a server, which always gets
        // false.
        return FMLEnvironment.dist == Dist.CLIENT
                && WarriorRageClientEffect.ownFull();
    }

    private LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int level) {
        // The stance check runs first, then the lock-target search within getRange(); either
        // failure returns a message that blocks the cast.
        Component base = super.getCastBlockedMessage(player, level);
        if (base != null) return base;
        return findTarget(player) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target",
                Component.m_237115_(getNameKey()))
                : null;
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The target is searched again at completion. If it has left range, the cast ends with no
        // gesture and no rage consumed.
        LivingEntity target = findTarget(player);
        if (target == null) return;

        WarriorSpellManager.Stance stance = WarriorSpellManager.stanceOf(player);
        if (stance == null) stance = WarriorSpellManager.Stance.ONE_HAND;
        SpellCastManager.broadcastGesture(player, stance.gesture("cast_warrior_unleashed"));

        // Rage is consumed only after a target is confirmed, and the amount is passed with this
        // definition, the level and the target.
        WarriorSpellManager.queueUnleashed(player, this, spellLevel, target,
                WarriorSpellManager.consumeRage(player));
    }

    private WarriorUnleashedSpellDefinition() {}
}
