/*
 * Defines the laceration spell as one shared instance that implements the spell interface
 * directly, so it carries its own key, icon, cost and formatting logic rather than inheriting the
 * knight base. Config keys set the range, dash speed, slash count and interval, return window and
 * shadow lifetime, each read back through clamped getters; the more_slashes milestone raises the
 * slash count. A cast needs a locked target, which onCastComplete hands to
 * LacerationManager.start. The cooldown is declared to follow the effect's end, and a press while
 * the effect is active calls LacerationManager.returnToShadow instead of casting.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.LacerationManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * Assassin card spell — Ombre. Dash into melee range of the target, a series
 * of rapid slashes, then a return window to snap back to the starting shadow.
 */
public class LacerationSpellDefinition implements ISpellDefinition {

    public static final LacerationSpellDefinition INSTANCE = new LacerationSpellDefinition();
    public static final String ID = "laceration";

    public static final String MILESTONE_MORE_SLASHES = "more_slashes";
    public static final String MILESTONE_SHADOW_STEP = "shadow_step";

    /**
     * Single-card list returned by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    private LacerationSpellDefinition() {}

    /**
     * Default for both range_blocks and shadow_step_range_blocks, so the two ranges match unless
     * configured apart.
     */
    private static final double DEFAULT_RANGE = 8.0;

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.laceration.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.laceration.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.laceration.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.LACERATION_BOOK.get(); }
    @Override public int getRequiredLevel() { return 1; }

    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }

    /**
     * Each cost reads the spell's config first; 15 mana, 2 hunger and 160 ticks apply when a key
     * is absent.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 15); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160); }
    @Override public int getCastDurationTicks() { return 0; }

    @Override public String getDefaultCastAnimation() { return "laceration_dash"; }

    // Physical family defaults (FLAT + % endurance).
    @Override public double getDefaultBaseDamage() { return 2.3; }
    @Override public double getDefaultRatioPercent() { return 23.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.025; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.025; }
    @Override public double getDefaultStandaloneBaseDamage() { return 1.8; }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.laceration.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
            "textures/spells/laceration.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("_comment_dash_blocks_per_tick",
            "Vitesse de la ruee (1,6 bloc par tick : 8 blocs en 5 ticks).");
        // At 1.6 blocks per tick, the default 8-block range takes 5 ticks to cover.
        entry.addProperty("dash_blocks_per_tick", 1.6);
        entry.addProperty("slashes", 6);
        entry.addProperty("slashes_milestone", 8);
        entry.addProperty("_comment_slash_interval_ticks",
            "Ticks entre deux taillades (5 = 4 taillades par seconde).");
        entry.addProperty("slash_interval_ticks", 5);
        entry.addProperty("_comment_return_window_ticks",
            "Apres la derniere taillade : relancer dans ce delai ramene a l'ombre de depart (100 = 5 s).");
        entry.addProperty("return_window_ticks", 100);
        entry.addProperty("_comment_shadow_lifetime_ticks",
            "Duree des ombres laissees par Laceration, meme apres le sort (300 = 15 s).");
        entry.addProperty("shadow_lifetime_ticks", 300);
        entry.addProperty("shadow_step_range_blocks", DEFAULT_RANGE);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_MORE_SLASHES);
        milestones.addProperty("20", MILESTONE_SHADOW_STEP);
        return milestones;
    }

    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(ID, key, fallback);
    }

    public double getRange() {
        return Math.max(2.0, Math.min(24.0, cfg("range_blocks", DEFAULT_RANGE)));
    }

    public double getDashBlocksPerTick() {
        return Math.max(0.3, Math.min(4.0, cfg("dash_blocks_per_tick", 1.6)));
    }

    public int getSlashIntervalTicks() {
        // Kept within 1–20 ticks; the default 5 means 4 slashes per second.
        return Math.max(1, Math.min(20, cfgInt("slash_interval_ticks", 5)));
    }

    public int getReturnWindowTicks() {
        // Only a lower bound applies: negatives become 0, and large values pass through unchanged.
        return Math.max(0, cfgInt("return_window_ticks", 100));
    }

    public int getShadowLifetimeTicks() {
        // Clamped to 20–1200 ticks, which is 1 to 60 seconds; the default 300 is 15 seconds.
        return Math.max(20, Math.min(1200, cfgInt("shadow_lifetime_ticks", 300)));
    }

    public double getShadowStepRange() {
        return Math.max(1.0, Math.min(24.0, cfg("shadow_step_range_blocks", DEFAULT_RANGE)));
    }

    public int getSlashes(int spellLevel) {
        // From the more_slashes level on, the count comes from slashes_milestone (default 8), and
        // below it from slashes (default 6); both are then clamped to 1–20, so a configured 0
        // gives 1.
        int slashes = hasMilestone(MILESTONE_MORE_SLASHES, spellLevel)
            ? cfgInt("slashes_milestone", 8)
            : cfgInt("slashes", 6);
        return Math.max(1, Math.min(20, slashes));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_MORE_SLASHES.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.laceration.milestone.more_slashes",
                Math.max(1, Math.min(20, cfgInt("slashes_milestone", 8))));
        }
        if (MILESTONE_SHADOW_STEP.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.laceration.milestone.shadow_step",
                fmt(getShadowStepRange()));
        }
        // Ids other than the two milestones get the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Duration is slashes times interval divided by 20: the defaults give 6 × 5 / 20 = 1.5 s,
        // shown as "1.5", and 8 slashes give exactly 2 s, shown as "2"; the return window of 100
        // shows as "5".
        return List.of(Component.m_237110_("spell.aylelrpgspells.laceration.grimoire.stats",
            getSlashes(spellLevel), fmt(getRange()),
            fmt((getSlashes(spellLevel) * getSlashIntervalTicks()) / 20.0), fmt(getReturnWindowTicks() / 20.0)));
    }

    @Override
    public Object[] getDescriptionArgs() {
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Adds the shadow lifetime in seconds as a fifth argument, which the grimoire line leaves
        // out; the default 300 ticks shows as "15".
        return new Object[]{ fmt(getRange()), getSlashes(spellLevel),
            fmt((getSlashes(spellLevel) * getSlashIntervalTicks()) / 20.0), fmt(getReturnWindowTicks() / 20.0),
            fmt(getShadowLifetimeTicks() / 20.0) };
    }

    /**
     * Same rounding rules as KnightSpellDefinition.fmt: whole numbers, one decimal when exact,
     * otherwise two.
     */
    private static String fmt(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        if (value * 10.0 == Math.rint(value * 10.0)) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        return findTarget(player) == null
            ? Component.m_237110_("message.aylelrpgspells.cast.no_target",
                Component.m_237115_(getNameKey()))
            : null;
    }

    private LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        LivingEntity target = findTarget(player);
        if (target == null) {
            // Unlike the knight spells, this path starts the cooldown directly, since
            // LacerationManager.start is never reached.
            SpellCastManager.startCooldown(player, this); // garde-fou, voir getCastBlockedMessage
            return;
        }
        LacerationManager.start(player, this, spellLevel, target);
    }

    @Override
    public boolean startsCooldownOnEffectEnd() {
        return true;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Activity is looked up in LacerationManager by the player's m_20148_ value, so it follows
        // the player rather than this shared instance.
        return LacerationManager.isActive(player.m_20148_());
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // A repeat press during the effect does not recast; it delegates to returnToShadow.
        LacerationManager.returnToShadow(player);
    }
}
