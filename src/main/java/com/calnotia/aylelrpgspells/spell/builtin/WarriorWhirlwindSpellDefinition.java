/*
 * Defines the warrior whirlwind spell as a single shared instance. It writes its config defaults,
 * then turns config values and the spell level into duration, spin count, radius and slow, which
 * feed the milestone text, grimoire lines and description arguments. When a cast completes, it
 * picks a gesture from the player's stance and spin count and broadcasts it. It then passes the
 * spins, radius, slow and the rage returned by WarriorSpellManager.consumeRage to
 * WarriorSpellManager.startWhirlwind. The sustained state is read from WarriorSpellManager's
 * whirlwind tracking, and this definition asks for its cooldown to begin when the effect ends.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.WarriorSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Tourbillon du guerrier : le héros TOURNOIE sur lui-même pendant tout l'effet
 * et balaie un disque autour de lui.
 * <ul>
 *   <li>1 tour / 10t de durée ;</li>
 *   <li>jalon niveau 10 : durée prolongée (+2s par défaut) ;</li>
 *   <li>jalon niveau 20 : plus de LENTEUR aux touchés (sinon 30% par défaut).</li>
 * </ul>
 * Le cooldown démarre À LA FIN de l'effet (cf. {@link #startsCooldownOnEffectEnd}).
 */
public class WarriorWhirlwindSpellDefinition extends WarriorSpellDefinition {

    /**
     * Only instance; the constructor is private, so other code reaches this definition through
     * this field.
     */
    public static final WarriorWhirlwindSpellDefinition INSTANCE = new WarriorWhirlwindSpellDefinition();

    public static final String ID = "warrior_whirlwind";
    /**
     * Milestone effect ids; getDefaultMilestones maps levels to them and hasMilestone checks them,
     * so the strings must match on both sides.
     */
    public static final String MILESTONE_EXTRA_DURATION = "extra_duration";
    public static final String MILESTONE_NO_SLOW = "no_slow";

    /** Durée de base de l'effet. */
    private static final int DEFAULT_DURATION = 100; // 5s
    /** +2s au jalon niveau 10. */
    private static final int DEFAULT_EXTRA_DURATION = 40;
    /**
     * Defaults are written by addSpecificConfigDefaults and reused as fallbacks by the getters,
     * which clamp radius to 1–8 blocks and slow to 0–100 percent.
     */
    private static final double DEFAULT_RADIUS = 3.0;
    private static final double DEFAULT_SLOW = 30.0;

    private WarriorWhirlwindSpellDefinition() {}

    @Override public String getId() { return ID; }

    /** Le livre physique du sort. */
    @Override public Item getSpellItem() { return ModItems.WARRIOR_WHIRLWIND_BOOK.get(); }

    @Override protected int defaultCost() { return 25; }
    @Override protected int defaultCooldownTicks() { return 500; }

    // Dégâts absolus + ratio : 4.6 + 32.2 % d'ATK au niveau 1.
    @Override public double getDefaultBaseDamage() { return 4.6; }
    @Override public double getDefaultRatioPercent() { return 32.2; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 3.45; }
    @Override public double getDefaultXpMultiplier() { return 0.3; }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("duration_ticks", DEFAULT_DURATION);
        entry.addProperty("extra_duration_ticks", DEFAULT_EXTRA_DURATION);
        entry.addProperty("radius_blocks", DEFAULT_RADIUS);
        entry.addProperty("slow_percent", DEFAULT_SLOW);
    }

    /** Anciens réglages par défaut (durée 60t, 4 / 28 %, autonome 3). */
    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("duration_ticks", 60.0, "base_damage", 4.0,
                "ratio_percent", 28.0, "standalone_base_damage", 3.0);
    }

    /**
     * Reads the base duration, raising anything below 10 ticks to 10, then adds the extra ticks
     * (negatives become 0) once the extra-duration milestone is reached: with defaults, 100 ticks
     * before it and 140 after.
     */
    public int getDurationTicks(int spellLevel) {
        int t = Math.max(10, JsonConfigManager.getSpellInt(ID, "duration_ticks", DEFAULT_DURATION));
        if (hasMilestone(MILESTONE_EXTRA_DURATION, spellLevel)) {
            t += Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_duration_ticks", DEFAULT_EXTRA_DURATION));
        }
        return t;
    }

    /** Nombre de tours GAMEPLAY : 1 tour / 10t de rythme (60t → 6 ; 100t → 10). */
    public int getSpins(int spellLevel) {
        // Divides the duration by 10 as a float and rounds half up, never going below 1: 100 ticks
        // give 10 spins, 140 give 14, 105 give 11.
        return Math.max(1, Math.round(getDurationTicks(spellLevel) / 10f));
    }

    public double getRadius() {
        return Math.max(1.0D, Math.min(8.0D,
                JsonConfigManager.getSpellDouble(ID, "radius_blocks", DEFAULT_RADIUS)));
    }

    public double getSlowPercent(int spellLevel) {
        // The no-slow milestone wins over any configured slow, returning 0 even when slow_percent
        // is set.
        if (hasMilestone(MILESTONE_NO_SLOW, spellLevel)) return 0.0D;
        return Math.max(0.0D, Math.min(100.0D, JsonConfigManager.getSpellDouble(ID, "slow_percent", DEFAULT_SLOW)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Jalons EN NIVEAUX : +2s rythme au lv10, aucune lenteur dès le lv20.
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_EXTRA_DURATION);
        milestones.addProperty("20", MILESTONE_NO_SLOW);
        return milestones;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_EXTRA_DURATION.equals(effectId)) {
            // Converts the configured extra ticks to seconds for the text: 40 ticks give 2.
            double seconds = Math.max(0, JsonConfigManager.getSpellInt(ID, "extra_duration_ticks", DEFAULT_EXTRA_DURATION)) / 20.0;
            return Component.m_237110_("spell.aylelrpgspells.warrior_whirlwind.milestone.extra_duration", fmt(seconds));
        }
        if (MILESTONE_NO_SLOW.equals(effectId)) {
            return Component.m_237115_("spell.aylelrpgspells.warrior_whirlwind.milestone.no_slow");
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        List<Component> lines = new ArrayList<>(2);
        // Tours, durée et rayon au niveau actuel.
        lines.add(Component.m_237110_("spell.aylelrpgspells.warrior_whirlwind.grimoire.spin",
                getSpins(spellLevel), fmt(getDurationTicks(spellLevel) / 20.0D), fmt(getRadius())));
        double slow = getSlowPercent(spellLevel);
        // A slow of exactly 0, whether from the milestone or the config, switches to the no-slow
        // line instead of showing 0 percent.
        lines.add(slow > 0.0
                ? Component.m_237110_("spell.aylelrpgspells.warrior_whirlwind.grimoire.slow", fmt(slow))
                : Component.m_237115_("spell.aylelrpgspells.warrior_whirlwind.grimoire.no_slow"));
        return lines;
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Argument order is duration in seconds, spin count, radius; with defaults below level 10
        // that is 5 seconds, 10 spins and 3 blocks.
        return new Object[] { fmt(getDurationTicks(spellLevel) / 20.0D), getSpins(spellLevel), fmt(getRadius()) };
    }

    /** Le cooldown ne démarre qu'une fois le tourbillon terminé. */
    @Override
    public boolean startsCooldownOnEffectEnd() {
        return true;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Ties the sustained state to WarriorSpellManager's whirlwind tracking for this player.
        return WarriorSpellManager.isWhirlwinding(player);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        WarriorSpellManager.Stance stance = WarriorSpellManager.stanceOf(player);
        // Players without a recorded stance get the one-handed gesture rather than a null stance.
        if (stance == null) stance = WarriorSpellManager.Stance.ONE_HAND;
        int spins = getSpins(spellLevel);
        // Geste selon la posture et le nombre de tours : _3s jusqu'à 7 tours,
        // _5s jusqu'à 11, sinon _7s.
        String gesture = stance.gesture("cast_warrior_whirlwind")
                + (spins <= 7 ? "_3s" : spins <= 11 ? "_5s" : "_7s");
        // The suffix follows the spin count: 10 spins at the default duration give _5s, and 14
        // spins after the level 10 milestone give _7s.
        SpellCastManager.broadcastGesture(player, gesture);
        // consumeRage is evaluated here as the last argument, so it runs after the gesture
        // broadcast and its result goes into this whirlwind.
        WarriorSpellManager.startWhirlwind(player, this, spellLevel, spins, getRadius(),
                getSlowPercent(spellLevel), WarriorSpellManager.consumeRage(player));
    }
}
