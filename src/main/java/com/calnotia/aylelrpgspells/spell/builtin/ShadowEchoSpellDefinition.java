/*
 * Describes the Shadow Echo spell: costs, config-backed tunables with clamping, milestone text,
 * description arguments and the cast hook. The cast takes zero ticks, and on completion it passes
 * the player, this definition and the level to AssassinShadowManager.startEcho. Duration, delay,
 * shadow reach, echo damage percent and the living-echo values are read from the per-spell JSON
 * config through JsonConfigManager on every call, then clamped to bounds coded in this class.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.AssassinShadowManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Écho de l'ombre : pendant la durée, les coups des sorts sont rejoués après
 * un délai par les ombres proches de la cible.
 */
public class ShadowEchoSpellDefinition implements ISpellDefinition {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final ShadowEchoSpellDefinition INSTANCE = new ShadowEchoSpellDefinition();
    public static final String ID = "shadow_echo";

    /**
     * Milestone ids are stored as values in getDefaultMilestones and matched in getDurationTicks
     * and getMilestoneDescription.
     */
    public static final String MILESTONE_LONGER_ECHO = "longer_echo";
    public static final String MILESTONE_LIVING_ECHO = "living_echo";

    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    @Override public String getId() { return ID; }

    @Override public String getNameKey() { return "spell.aylelrpgspells.shadow_echo.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.shadow_echo.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.shadow_echo.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.SHADOW_ECHO_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }

    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 40); }
    /**
     * Pairs mana_cost with 30.0, which differs from the 40 fallback used by getManaCost.
     */
    @Override public Map<String, Double> getLegacyDefaultValues() {
        return Map.of("mana_cost", 30.0);
    }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 1200); }
    /**
     * Zero cast ticks, so onCastComplete follows the press with no channel.
     */
    @Override public int getCastDurationTicks() { return 0; }

    /**
     * Reuses the shadow_dance_return animation id for this spell's cast.
     */
    @Override public String getDefaultCastAnimation() { return "shadow_dance_return"; }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.shadow_echo.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/shadow_echo.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Seeds the config entry; the fallbacks in the getters below equal these values: 160, 220,
        // 40, 15.0, 0.10, 32.0, 20 and 300.
        entry.addProperty("_comment_duration_ticks",
                "Duree de l'Echo (160 = 8 s ; duration_ticks_milestone au palier 10).");
        entry.addProperty("duration_ticks", 160);
        entry.addProperty("duration_ticks_milestone", 220);
        entry.addProperty("_comment_delay_ticks",
                "Delai entre le coup d'un sort et son echo par les ombres (40 = 2 s).");
        entry.addProperty("delay_ticks", 40);
        entry.addProperty("_comment_echo_damage_percent",
                "Part des degats du coup rejouee par CHAQUE ombre, +echo_damage_percent_per_level par niveau du sort.");
        entry.addProperty("echo_damage_percent", 15.0);
        entry.addProperty("echo_damage_percent_per_level", 0.10d);
        entry.addProperty("_comment_shadow_reach_blocks",
                "Seules les ombres a cette distance de la cible rejouent le coup.");
        entry.addProperty("shadow_reach_blocks", 32.0);
        entry.addProperty("_comment_living_echo",
                "Palier 20 : ombre laissee par un sort rejoue (une par sort au plus toutes les living_echo_cooldown_ticks), et sa duree.");
        entry.addProperty("living_echo_cooldown_ticks", 20);
        entry.addProperty("living_echo_shadow_lifetime_ticks", 300);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_LONGER_ECHO);
        milestones.addProperty("20", MILESTONE_LIVING_ECHO);
        return milestones;
    }

    // --- Paramètres ---

    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(ID, key, fallback);
    }

    /** Durée de l'écho, allongée au palier longer_echo. */
    public int getDurationTicks(int spellLevel) {
        // The longer_echo milestone swaps the key that is read: 220 ticks (11 s) instead of 160 (8
        // s). The result is clamped to 20..1200.
        int ticks = hasMilestone(MILESTONE_LONGER_ECHO, spellLevel)
                ? cfgInt("duration_ticks_milestone", 220) : cfgInt("duration_ticks", 160);
        return Math.max(20, Math.min(1200, ticks));
    }

    public int getDelayTicks() {
        // Clamped to 1..200 ticks, i.e. at least one tick and at most 10 s.
        return Math.max(1, Math.min(200, cfgInt("delay_ticks", 40)));
    }

    public double getShadowReach() {
        // Clamped to 4..64 blocks.
        return Math.max(4.0D, Math.min(64.0D, cfg("shadow_reach_blocks", 32.0)));
    }

    /** Délai minimal entre deux ombres laissées par un même sort (palier living_echo). */
    public int getLivingEchoCooldownTicks() {
        // Floored at 1 tick with no upper bound.
        return Math.max(1, cfgInt("living_echo_cooldown_ticks", 20));
    }

    public int getLivingEchoShadowLifetimeTicks() {
        // Clamped to 20..1200 ticks.
        return Math.max(20, Math.min(1200, cfgInt("living_echo_shadow_lifetime_ticks", 300)));
    }

    public double getEchoDamagePercent(int spellLevel) {
        // Level 1 adds nothing, and each further level adds the per-level value: with defaults,
        // level 11 gives 15 + 0.10 × 10 = 16.0. Math.max(0, ...) keeps level 0 or below from
        // lowering the base, and the total is clamped to 0..100.
        double pct = cfg("echo_damage_percent", 15.0)
                + cfg("echo_damage_percent_per_level", 0.10d) * Math.max(0, spellLevel - 1);
        return Math.max(0.0D, Math.min(100.0D, pct));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LONGER_ECHO.equals(effectId)) {
            // Shows duration_ticks_milestone in seconds, read directly: 220 / 20 = 11, formatted
            // as "11".
            return Component.m_237110_("spell.aylelrpgspells.shadow_echo.milestone.longer_echo",
                    fmt(cfgInt("duration_ticks_milestone", 220) / 20.0D));
        }
        if (MILESTONE_LIVING_ECHO.equals(effectId)) {
            // This milestone's text takes no argument.
            return Component.m_237115_("spell.aylelrpgspells.shadow_echo.milestone.living_echo");
        }
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Positional arguments: duration in seconds, delay in seconds, echo damage percent.
        return List.of(Component.m_237110_("spell.aylelrpgspells.shadow_echo.grimoire.stats",
                fmt(getDurationTicks(spellLevel) / 20.0D),
                fmt(getDelayTicks() / 20.0D),
                fmt(getEchoDamagePercent(spellLevel))));
    }

    /**
     * The level-less form describes the spell at level 1.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The same three values as the grimoire line; at level 1 with defaults and no milestone
        // this gives "8", "2", "15".
        return new Object[]{
                fmt(getDurationTicks(spellLevel) / 20.0D),
                fmt(getDelayTicks() / 20.0D),
                fmt(getEchoDamagePercent(spellLevel))};
    }

    /**
     * Uses the fewest decimals needed, up to two, with a dot separator: 16.0 gives "16" and 15.5
     * gives "15.5".
     */
    private static String fmt(double value) {
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10.0D == Math.rint(value * 10.0D)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Makes no target check and no cooldown call here; starting the echo is left to
        // AssassinShadowManager.
        AssassinShadowManager.startEcho(player, this, spellLevel);
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ShadowEchoSpellDefinition() {}
}
