/*
 * Defines the warrior leap spell as one shared instance: its costs, damage defaults, extra config
 * keys and milestones, with the leap range read from config and clamped. Casting checks for a lock
 * target within that range twice. getCastBlockedMessage checks before the cast, and onCastComplete
 * checks again, since the target may be gone by then. On completion it broadcasts a stance gesture
 * and hands the player, this definition, the level, the target and the consumed rage to
 * WarriorSpellManager.startLeap.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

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

public class WarriorLeapSpellDefinition extends WarriorSpellDefinition {
    /**
     * The instance is created eagerly, and the private constructor at the end keeps it the only
     * one.
     */
    public static final WarriorLeapSpellDefinition INSTANCE = new WarriorLeapSpellDefinition();

    public static final String ID = "warrior_leap";

    private static final double DEFAULT_RANGE = 12.0;

    @Override public String getId() { return ID; }

    @Override
    public Item getSpellItem() { return ModItems.WARRIOR_LEAP_BOOK.get(); }

    @Override protected int defaultCost() { return 20; }
    @Override protected int defaultCooldownTicks() { return 200; }

    @Override public double getDefaultBaseDamage() { return 11.5; }
    @Override public double getDefaultRatioPercent() { return 126.5; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }

    @Override public double getDefaultStandaloneBaseDamage() { return 9.2; }

    /**
     * Earlier defaults for three keys, as an immutable map; they differ from the current getters
     * above, for example base damage 10.0 against 11.5.
     */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of(
                "base_damage", 10.0,
                "ratio_percent", 110.0,
                "standalone_base_damage", 8.0
        );
    }

    @Override public int getDefaultStunDurationTicks() { return 10; }

    /**
     * Writes leap-specific defaults into the spell's config entry; of these, only
     * leap_range_blocks and landing_wave_radius_blocks are read in this class.
     */
    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("leap_range_blocks", DEFAULT_RANGE);
        entry.addProperty("hit_radius_blocks", 3.0);
        entry.addProperty("lock_snap_max_blocks", 8.0);
        entry.addProperty("stun_affects_bosses", false);
        entry.addProperty("landing_wave_radius_blocks", 2.0);
        entry.addProperty("landing_wave_damage_percent", 100.0);
    }

    /**
     * Clamps the configured range to [2, 32] blocks, so 50 gives 32 and 0.5 gives 2. The same
     * value bounds the target search and appears in the grimoire and description text.
     */
    public double getLeapRange() {
        return Math.max(2.0, Math.min(32.0,
                JsonConfigManager.getSpellDouble(ID, "leap_range_blocks", DEFAULT_RANGE)));
    }

    /**
     * Keys are level strings: the stun effect unlocks at level 10 and the landing wave at level
     * 20.
     */
    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", "stun");
        milestones.addProperty("20", "landing_wave");
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Only the landing wave needs its own line, showing the configured radius (default 2.0,
        // printed as "2" by fmt); the stun milestone falls through to the inherited description.
        if ("landing_wave".equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells." + ID + ".milestone.landing_wave",
                    fmt(JsonConfigManager.getSpellDouble(ID, "landing_wave_radius_blocks", 2.0)));
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int level) {
        return List.of(Component.m_237110_("spell.aylelrpgspells." + ID + ".grimoire.leap",
                fmt(getLeapRange())));
    }

    @Override
    public Object[] getDescriptionArgs(int level) { return new Object[] { fmt(getLeapRange()) }; }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int level) {
        // The weapon-stance check runs first, so a player without a stance sees that message
        // rather than the no-target one.
        Component base = super.getCastBlockedMessage(player, level);
        if (base != null) return base;
        return findTarget(player) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target",
                Component.m_237115_(getNameKey()))
                : null;
    }

    private LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getLeapRange());
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The target is looked up again instead of reusing the earlier check. If none remains, the
        // cast ends here with no gesture sent and no rage consumed.
        LivingEntity target = findTarget(player);
        if (target == null) return;

        WarriorSpellManager.Stance stance = WarriorSpellManager.stanceOf(player);
        // Falls back to the one-hand stance, so a gesture is always broadcast once a target
        // exists.
        if (stance == null) stance = WarriorSpellManager.Stance.ONE_HAND;
        SpellCastManager.broadcastGesture(player, stance.gesture("cast_warrior_leap"));

        // consumeRage runs only here, after a target is confirmed, and its returned value travels
        // with the leap.
        WarriorSpellManager.startLeap(player, this, spellLevel, target,
                WarriorSpellManager.consumeRage(player));
    }

    private WarriorLeapSpellDefinition() {}
}
