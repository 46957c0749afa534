/*
 * Defines the Assassin's Low Blow. It implements ISpellDefinition directly, so it reads its own
 * config through JsonConfigManager and formats numbers with its own fmt. Before a cast,
 * getCastBlockedMessage requires a locked target within range and free room behind it. When the
 * cast completes, AssassinShadowManager.startLowBlow takes over. While isSustainedEffectActive
 * reports true, pressing the spell again calls swapAfterLowBlow instead of casting. The cooldown
 * waits until that effect ends.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.AssassinShadowManager;
import com.calnotia.aylelrpgspells.handler.ShadowDanceManager;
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
 * Low Blow — Assassin. Needs a locked target with room behind it; leaves shadows
 * behind. Re-pressing Low Blow within the return window swaps the Assassin with
 * their base shadow.
 */
public class LowBlowSpellDefinition implements ISpellDefinition {

    /**
     * The only instance, because the constructor is private.
     */
    public static final LowBlowSpellDefinition INSTANCE = new LowBlowSpellDefinition();

    public static final String ID = "low_blow";

    public static final String MILESTONE_DOUBLE = "double_low_blow";
    public static final String MILESTONE_THROAT_SLIT = "throat_slit";

    /**
     * Only the "assassin" card may use this spell.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    /**
     * Serves both as the written config default and as the getter's fallback, so the two stay
     * equal.
     */
    private static final double DEFAULT_RANGE = 10.0;

    private LowBlowSpellDefinition() {
    }

    @Override public String getId() { return ID; }
    @Override public String getNameKey() { return "spell.aylelrpgspells.low_blow.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.low_blow.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.low_blow.grimoire_desc"; }
    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.LOW_BLOW_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }

    /**
     * Costs and cooldown are read from config on every call, with no clamp.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 15); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 1); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 160); }
    /**
     * The cast time, animation and held dagger are fixed here and are not read from config.
     */
    @Override public int getCastDurationTicks() { return 4; }
    @Override public String getDefaultCastAnimation() { return "cast_assassination"; }
    @Override public String getCastHeldObject() { return "shadow_dagger"; }
    @Override public int getCastHeldObjectLingerTicks() { return 6; }

    // 110% ratio + 11 base damage.
    @Override public double getDefaultBaseDamage() { return 11.0; }
    @Override public double getDefaultRatioPercent() { return 110.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return 8.8; }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.low_blow.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/low_blow.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The _comment_ entries are text notes stored next to the values they describe; the
        // getters read only the plain keys.
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        entry.addProperty("_comment_return_window_ticks",
                "Apres le coup : relancer dans ce delai echange l'Assassin avec son ombre de base (100 = 5 s).");
        entry.addProperty("return_window_ticks", 100);
        entry.addProperty("_comment_shadow_lifetime_ticks",
                "Duree des ombres laissees par Coup bas (300 = 15 s).");
        entry.addProperty("shadow_lifetime_ticks", 300);
        entry.addProperty("_comment_double_damage_percent",
                "Palier 10 : part des degats du Coup bas portee par la 2e ombre.");
        entry.addProperty("double_damage_percent", 50.0);
        entry.addProperty("slow_duration_ticks", 40);
        entry.addProperty("_comment_slow_amplifier",
                "Palier 20, Lenteur de Minecraft : 0 = I (15 %), 1 = II (30 %).");
        entry.addProperty("slow_amplifier", 1);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        milestones.addProperty("10", MILESTONE_DOUBLE);
        milestones.addProperty("20", MILESTONE_THROAT_SLIT);
        return milestones;
    }

    /**
     * Both helpers scope every lookup to this spell's ID.
     */
    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(ID, key, fallback);
    }

    /**
     * Range is held to 2–24 blocks, shadow lifetime to 20–1200 ticks, the second shadow's share to
     * 0–500 percent and slowness amplifier to 0–9; the window and slow ticks only have a floor of
     * 0.
     */
    public double getRange() { return Math.max(2.0, Math.min(24.0, cfg("range_blocks", DEFAULT_RANGE))); }
    public int getReturnWindowTicks() { return Math.max(0, cfgInt("return_window_ticks", 100)); }
    public int getShadowLifetimeTicks() { return Math.max(20, Math.min(1200, cfgInt("shadow_lifetime_ticks", 300))); }
    public double getDoubleDamagePercent() { return Math.max(0.0, Math.min(500.0, cfg("double_damage_percent", 50.0))); }
    public int getSlowTicks() { return Math.max(0, cfgInt("slow_duration_ticks", 40)); }
    public int getSlowAmplifier() { return Math.max(0, Math.min(9, cfgInt("slow_amplifier", 1))); }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_DOUBLE.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.low_blow.milestone.double_low_blow",
                    fmt(getDoubleDamagePercent()));
        }
        if (MILESTONE_THROAT_SLIT.equals(effectId)) {
            return Component.m_237110_(
                    "spell.aylelrpgspells.low_blow.milestone.throat_slit",
                    (getSlowAmplifier() + 1) * 15, fmt(getSlowTicks() / 20.0));
        }
        // Any other ID gets the interface's default description.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        return List.of(Component.m_237110_("spell.aylelrpgspells.low_blow.grimoire.stats",
                fmt(getRange()), fmt(getReturnWindowTicks() / 20.0)));
    }

    /**
     * The version without a level uses level 1, although the levelled version ignores the level
     * anyway.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        return new Object[] {
                fmt(getRange()),
                fmt(getReturnWindowTicks() / 20.0),
                fmt(getShadowLifetimeTicks() / 20.0)
        };
    }

    /**
     * Drops the decimals for whole numbers and otherwise uses one or two decimals, with
     * Locale.ROOT so the separator is always a dot: 5.0 gives "5", 0.5 gives "0.5" and 0.25 gives
     * "0.25". A value whose tenfold product is not exact in floating point falls through to two
     * decimals.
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
        // Uses the same lock lookup as findTarget, so the check and the later effect agree on
        // range; with no target, the message names the spell.
        LivingEntity target = findTarget(player);
        if (target == null) {
            return Component.m_237110_("message.aylelrpgspells.cast.no_target",
                    Component.m_237115_(getNameKey()));
        }
        // A null result from spotBehind means there is no room behind the target to land in.
        if (ShadowDanceManager.spotBehind(player, target, null) == null) {
            return Component.m_237115_("message.aylelrpgspells.cast.low_blow_no_room");
        }
        // Returning null lets the cast go ahead.
        return null;
    }

    /**
     * Public so the shadow handling can find the same target within the configured range.
     */
    public LivingEntity findTarget(ServerPlayer player) {
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // From here on, AssassinShadowManager handles the strike and the shadows.
        AssassinShadowManager.startLowBlow(player, this, spellLevel);
    }

    // The cooldown starts when the sustained effect ends.
    @Override
    public boolean startsCooldownOnEffectEnd() {
        return true;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // The sustained state is tracked per player inside AssassinShadowManager.
        return AssassinShadowManager.isLowBlowActive(player.m_20148_());
    }

    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // Called when the spell is pressed again while the effect is active; the swap with the
        // base shadow is done in AssassinShadowManager.
        AssassinShadowManager.swapAfterLowBlow(player);
    }
}
