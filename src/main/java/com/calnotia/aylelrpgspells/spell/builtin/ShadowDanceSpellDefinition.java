/*
 * Describes the Shadow Dance spell: its costs, damage defaults and config-backed tunables, and how
 * a finished cast hands off to ShadowDanceManager. Each tunable is read from the per-spell JSON
 * config through JsonConfigManager on every call, then clamped to bounds coded here. The cast
 * looks for a first target twice: once to decide whether the cast is blocked, and again on
 * completion. It then either starts the dance or only the cooldown. While the dance runs, the
 * cooldown waits for the effect to end and a second press goes to
 * ShadowDanceManager.returnToShadow.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.ShadowDanceManager;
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
 * Danse de l'ombre : à partir d'une première cible visée, le joueur bondit
 * d'ennemi en ennemi, puis peut revenir à l'ombre laissée au point de départ.
 */
public class ShadowDanceSpellDefinition implements ISpellDefinition {

    /**
     * Single shared instance; the private constructor at the end of the class keeps it the only
     * one.
     */
    public static final ShadowDanceSpellDefinition INSTANCE = new ShadowDanceSpellDefinition();
    public static final String ID = "shadow_dance";

    /**
     * Milestone ids are stored as values in getDefaultMilestones, and getHits and
     * getMilestoneDescription match against them.
     */
    public static final String MILESTONE_MORE_HITS = "more_hits";
    public static final String MILESTONE_VEILED_EXIT = "veiled_exit";

    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    /**
     * Held-object id that getCastHeldObject reports for the cast.
     */
    public static final String HELD_DAGGERS_BOTH = "shadow_daggers";
    public static final String HELD_DAGGER_RIGHT = "shadow_dagger";

    /** Portée de sélection de la première cible par défaut. */
    private static final double DEFAULT_FIRST_RANGE = 12.0;

    @Override public String getId() { return ID; }

    @Override public String getNameKey() { return "spell.aylelrpgspells.shadow_dance.name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells.shadow_dance.desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells.shadow_dance.grimoire_desc"; }

    @Override public SpellElementType getElement() { return SpellElementType.OMBRE; }
    @Override public Item getSpellItem() { return ModItems.SHADOW_DANCE_BOOK.get(); }

    @Override public int getRequiredLevel() { return 1; }
    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }

    /**
     * Costs and cooldown are read from config with the literal as fallback, and unlike the
     * tunables below they are not clamped here.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(ID, "mana_cost", 30); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 360); }
    @Override public int getCastDurationTicks() { return 8; }
    @Override public String getDefaultCastAnimation() { return "cast_shadow_dance"; }
    @Override public String getCastHeldObject() { return HELD_DAGGERS_BOTH; }

    @Override public double getDefaultBaseDamage() { return 9.2; }
    @Override public double getDefaultRatioPercent() { return 92.0; }
    @Override public double getDefaultBaseDamagePerLevel() { return 0.10d; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.10d; }
    @Override public double getDefaultStandaloneBaseDamage() { return 7.4; }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.shadow_dance.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                "textures/spells/shadow_dance.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Seeds the spell's config entry; keys starting with _comment_ hold text describing the
        // key that follows. The fallbacks passed to cfg and cfgInt in the getters below equal
        // these values, so a missing key behaves like a fresh default.
        entry.addProperty("first_target_range_blocks", DEFAULT_FIRST_RANGE);
        entry.addProperty("bounce_range_blocks", 10.0);
        entry.addProperty("hits", 3);
        entry.addProperty("hits_milestone", 5);
        entry.addProperty("_comment_hop_ticks",
                "Duree d'un bond du nuage d'une cible a l'autre (3 ticks = 0,15 s).");
        entry.addProperty("hop_ticks", 3);
        entry.addProperty("_comment_return_window_ticks",
                "Apres la reapparition : relancer dans ce delai ramene a l'ombre de depart (100 = 5 s).");
        entry.addProperty("return_window_ticks", 100);
        entry.addProperty("_comment_shadow_lifetime_ticks",
                "Duree de l'ombre laissee au point de depart, meme apres la danse (300 = 15 s).");
        entry.addProperty("shadow_lifetime_ticks", 300);
        entry.addProperty("veiled_exit_ticks", 40);
        entry.addProperty("veiled_exit_aggro_reset_radius_blocks", 24.0);
    }

    /** Paliers par défaut. */
    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject milestones = new JsonObject();
        // Keys are levels written as strings: more_hits at 10, veiled_exit at 20.
        milestones.addProperty("10", MILESTONE_MORE_HITS);
        milestones.addProperty("20", MILESTONE_VEILED_EXIT);
        return milestones;
    }

    // --- Paramètres ---

    private double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(ID, key, fallback);
    }

    public double getFirstTargetRange() {
        // Clamped to 2..32 blocks: a configured 40 yields 32, and 0.5 yields 2.
        return Math.max(2.0D, Math.min(32.0D, cfg("first_target_range_blocks", DEFAULT_FIRST_RANGE)));
    }

    public double getBounceRange() {
        // Clamped to 1..24 blocks.
        return Math.max(1.0D, Math.min(24.0D, cfg("bounce_range_blocks", 10.0)));
    }

    public int getHopTicks() {
        // Clamped to 1..20 ticks, so a hop can never take zero ticks.
        return Math.max(1, Math.min(20, cfgInt("hop_ticks", 3)));
    }

    public int getReturnWindowTicks() {
        // Only floored at 0, so a window of 0 is accepted and there is no upper bound.
        return Math.max(0, cfgInt("return_window_ticks", 100));
    }

    public int getVeiledExitTicks() {
        // Floored at 1 tick with no upper bound.
        return Math.max(1, cfgInt("veiled_exit_ticks", 40));
    }

    public int getShadowLifetimeTicks() {
        // Clamped to 20..1200 ticks, i.e. 1 s to 60 s at the 20 ticks per second used by the
        // divisions below.
        return Math.max(20, Math.min(1200, cfgInt("shadow_lifetime_ticks", 300)));
    }

    public double getVeiledExitAggroResetRadius() {
        // Floored at 0 with no upper bound.
        return Math.max(0.0D, cfg("veiled_exit_aggro_reset_radius_blocks", 24.0));
    }

    /** Nombre de frappes de la danse, selon le palier atteint. */
    public int getHits(int spellLevel) {
        // The milestone chooses which key is read rather than adding to it: once more_hits applies
        // it is hits_milestone (5 by default), otherwise hits (3). Either is then clamped to
        // 1..12, so a configured 20 yields 12.
        int hits = hasMilestone(MILESTONE_MORE_HITS, spellLevel)
                ? cfgInt("hits_milestone", 5) : cfgInt("hits", 3);
        return Math.max(1, Math.min(12, hits));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_MORE_HITS.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.shadow_dance.milestone.more_hits",
                    Math.max(1, Math.min(12, cfgInt("hits_milestone", 5))));
        }
        if (MILESTONE_VEILED_EXIT.equals(effectId)) {
            // Veiled exit length in seconds: the default 40 ticks / 20 = 2.0, formatted as "2".
            return Component.m_237110_("spell.aylelrpgspells.shadow_dance.milestone.veiled_exit",
                    fmt(getVeiledExitTicks() / 20.0D));
        }
        // Ids that are not this spell's milestones fall back to the interface's default text.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // Positional arguments: hits for this level, then first-target range, bounce range, and
        // return window in seconds.
        return List.of(Component

                .m_237110_("spell.aylelrpgspells.shadow_dance.grimoire.stats",
                        getHits(spellLevel), fmt(getFirstTargetRange()), fmt(getBounceRange()),
                        fmt(getReturnWindowTicks() / 20.0D)));
    }

    /**
     * The level-less form describes the spell at level 1.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Positional arguments: first range, hits, bounce range, return window (s), shadow
        // lifetime (s). With defaults and no milestone this gives "12", 3, "10", "5", "15", since
        // 100/20 = 5 and 300/20 = 15.
        return new Object[]{fmt(getFirstTargetRange()), getHits(spellLevel),
                fmt(getBounceRange()), fmt(getReturnWindowTicks() / 20.0D),
                fmt(getShadowLifetimeTicks() / 20.0D)};
    }

    /**
     * Uses the fewest decimals needed, up to two, with Locale.ROOT so the separator is always a
     * dot: 5.0 gives "5", 2.5 gives "2.5", 0.15 gives "0.15", 1.234 gives "1.23".
     */
    private static String fmt(double value) {
        // Casting to long drops the trailing ".0" from whole numbers.
        if (value == Math.rint(value)) return String.valueOf((long) value);
        if (value * 10.0D == Math.rint(value * 10.0D)) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Sort bloqué sans première cible à portée. */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Runs a fresh search each call. A found target gives null; a miss gives a message
        // carrying the spell's translated name.
        return findFirstTarget(player) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target",
                Component.m_237115_(getNameKey())) : null;
    }

    private LivingEntity findFirstTarget(ServerPlayer player) {
        // The search radius is the clamped getFirstTargetRange, so the same 2..32-block bounds
        // apply to both the block check and completion.
        return SpellProjectileLauncher.findLockTarget(player, getFirstTargetRange());
    }

    /** Sans cible valide, seul le cooldown démarre. */
    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The target is searched again here rather than carried over from getCastBlockedMessage. A
        // target that left range during the 8-tick cast therefore sends the spell down the
        // cooldown-only branch.
        LivingEntity target = findFirstTarget(player);
        if (target == null) {
            // No dance starts on this branch, so the cooldown is started explicitly here.
            SpellCastManager.startCooldown(player, this);
            return;
        }
        // Passes this definition, the level and the chosen target to ShadowDanceManager, which
        // carries the dance from here.
        ShadowDanceManager.start(player, this, spellLevel, target);
    }

    /** Le cooldown démarre à la fin de l'effet. */
    @Override
    public boolean startsCooldownOnEffectEnd() { return true; }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Asks ShadowDanceManager whether a dance is running, keyed by a value taken from the
        // player.
        return com.calnotia.aylelrpgspells.handler.ShadowDanceManager.isActive(player.m_20148_());
    }

    /** Re-appui pendant l'effet : ramène à l'ombre de départ. */
    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        com.calnotia.aylelrpgspells.handler.ShadowDanceManager.returnToShadow(player);
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ShadowDanceSpellDefinition() {}
}
