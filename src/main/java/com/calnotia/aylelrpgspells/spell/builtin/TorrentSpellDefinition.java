/*
 * Defines the Torrent water spell as a single shared instance that the spell engine queries for
 * costs, timings, damage defaults, text and visuals. Costs, cooldown, maximum duration and hunger
 * drain are read from JsonConfigManager under the "torrent" entry, with the literal passed in each
 * call as the fallback. Casting has no windup: onCastComplete passes the player, this definition
 * and the spell level to ChanneledSpellManager.start. The same manager answers
 * isSustainedEffectActive, and startsCooldownOnEffectEnd returns true, so the cooldown is tied to
 * the end of the channel rather than to the cast.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Torrent (eau) — channeled spell. Casting starts a channel that deals damage
 * ticks and drains mana per tick while it runs.
 */
public class TorrentSpellDefinition implements ISpellDefinition {

    /**
     * Built once when the class initializes; the private constructor below means this is the only
     * instance, so callers compare and store it by reference.
     */
    public static final TorrentSpellDefinition INSTANCE = new TorrentSpellDefinition();
    public static final String ID = "torrent";
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage_eau");

    private TorrentSpellDefinition() {}

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return "spell.aylelrpgspells.torrent.name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells.torrent.desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells.torrent.grimoire_desc";
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.EAU;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.TORRENT_BOOK.get();
    }

    @Override
    public int getRequiredLevel() {
        return 1;
    }

    @Override
    public int getManaCost() {
        // Falls back to 0 when the config has no value, so casting costs no mana up front; the
        // channel's per-tick percentage is what charges mana while it runs.
        return JsonConfigManager.getSpellInt("torrent", "mana_cost", 0);
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt("torrent", "hunger_cost", 0);
    }

    @Override
    public int getCooldownTicks() {
        // With startsCooldownOnEffectEnd returning true, these 160 fallback ticks are counted from
        // the end of the channel, not from the cast.
        return JsonConfigManager.getSpellInt("torrent", "cooldown_ticks", 160);
    }

    @Override
    public int getCastDurationTicks() {
        // Zero means onCastComplete, and so the channel, begins without a windup.
        return 0; // instant cast — damage ticks start via onCastComplete
    }

    // ── Damage formula (PLACEHOLDER) ──

    @Override
    public double getDefaultBaseDamage() {
        return 0.575; // PLACEHOLDER
    }

    @Override
    public double getDefaultRatioPercent() {
        return 5.75; // PLACEHOLDER
    }

    @Override
    public double getDefaultBaseDamagePerLevel() {
        return 0.025; // PLACEHOLDER
    }

    @Override
    public double getDefaultRatioPercentPerLevel() {
        return 0.025; // PLACEHOLDER
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 0.38; // PLACEHOLDER
    }

    @Override
    public Map<String, Double> getLegacyDefaultValues() {
        // Earlier default values, distinct from the current ones above.
        return Map.of(
                "base_damage", 0.5,
                "ratio_percent", 5.0,
                "standalone_base_damage", 0.33);
    }

    @Override
    public double getDefaultXpMultiplier() {
        return 0.05; // PLACEHOLDER
    }

    @Override
    public double getDefaultProjectileRange() {
        return 8.0; // PLACEHOLDER
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_torrent";
    }

    @Override
    public double getDefaultKnockbackStrength() {
        return 0.15;
    }

    // ── Channel behavior ──

    @Override
    public boolean isChanneled() {
        return true;
    }

    @Override
    public int getDefaultChannelTickIntervalTicks() {
        // A 5-tick interval gives 20 / 5 = 4 damage ticks per second, which is the second value
        // getDescriptionArgs reports.
        return 5; // PLACEHOLDER — ~4 ticks/sec
    }

    @Override
    public double getDefaultChannelManaPercentPerTick() {
        // ~4 ticks/sec × 1.25% ≈ 5% of max mana per second.
        return 1.25; // PLACEHOLDER
    }

    @Override
    public int getDefaultChannelNoTargetGraceTicks() {
        // Grace ticks when no target is visible.
        return 40; // PLACEHOLDER
    }

    @Override
    public double getDefaultChannelLockAngleDegrees() {
        // Angle beyond which a locked target is released.
        return 30.0; // PLACEHOLDER
    }

    /** Torrent's sustained phase: auto-stop at 7s (140 ticks) by default. */
    @Override
    public int getMaxDurationTicks() {
        // Config can override the 140-tick fallback; getDescriptionArgs divides the per-level
        // value by 20, so 140 is shown as "7".
        return JsonConfigManager.getSpellInt("torrent", "max_duration_ticks", 140);
    }

    /** 1 point de faim toutes les 20 ticks (1×/s) pendant que le stream coule. */
    @Override
    public int getHungerDrainAmount() {
        return JsonConfigManager.getSpellInt("torrent", "hunger_drain_amount", 1);
    }

    @Override
    public int getHungerDrainIntervalTicks() {
        // Paired with getHungerDrainAmount: with both fallbacks, 1 hunger point is taken every 20
        // ticks while the channel runs.
        return JsonConfigManager.getSpellInt("torrent", "hunger_drain_interval_ticks", 20);
    }

    /** The cooldown starts when the channel ends, not at cast start. */
    @Override
    public boolean startsCooldownOnEffectEnd() {
        return true;
    }

    /** Torrent's "active effect" is the live channel — dynamic per-player, not a
     *  static potion. */
    @Override
    public boolean isSustainedEffectActive(net.minecraft.server.level.ServerPlayer player) {
        // Reports active exactly while ChanneledSpellManager has a channel for the key
        // player.m_20148_(), so it turns false as soon as the manager ends the channel.
        return com.calnotia.aylelrpgspells.handler.ChanneledSpellManager
                .isChanneling(player.m_20148_());
    }

    // ── Milestones ──
    //   level 10 — knockback

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject ms = new JsonObject();
        // The key is the spell level as a string and the value is the effect id; a new object is
        // built on every call, so a caller that edits it changes no other caller's copy.
        ms.addProperty("10", "knockback");
        return ms;
    }

    // ── Grimoire / tooltip ──

    @Override
    public Object[] getDescriptionArgs() {
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The three arguments are, in order, range, damage ticks per second and maximum duration
        // in seconds. 20.0 is a double, so an interval of 3 gives 6.666… and prints as "6.7"
        // rather than being truncated; the fallback values of 5 and 140 give "4" and "7".
        return new Object[] {fmt(getProjectileRange(spellLevel)),
                fmt(20.0 / getChannelTickIntervalTicks()),
                fmt(getMaxDurationTicks(spellLevel) / 20.0) };
    }

    /** Trims a trailing ".0" so integral values read cleanly (10 not 10.0). */
    private static String fmt(double v) {
        // Integral values are printed through a long cast, so 4.0 becomes "4". Other values get
        // one decimal under Locale.ROOT, so the separator stays "." whatever the player's locale.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    // ── Activation: cast-complete starts the channel ──

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Hands this definition and the level to the manager, which then runs the ticks, drains
        // and stop conditions configured above.
        com.calnotia.aylelrpgspells.handler.ChanneledSpellManager.start(player, this, spellLevel);
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.torrent.tooltip.classes");
    }

    // ── Visual ──

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/torrent.png");
    }

    // ── Cards ──

    @Override
    public List<String> getAllowedCardIds() {
        // Returns the shared List.of instance, which is immutable, so a caller cannot change the
        // allow-list through it.
        return ALLOWED_CARD_IDS;
    }
}
