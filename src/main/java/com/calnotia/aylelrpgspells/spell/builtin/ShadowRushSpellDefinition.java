/*
 * Runs the assassin's target-locked shadow rush by handing all combat to AssassinShadowManager.
 * The cast is refused while findTarget finds nothing. onCastComplete looks for the target again
 * and starts the rush. While isSustainedEffectActive reports the rush running, a new press calls
 * swapDuringRush instead of casting again. The cooldown waits for the rush to end, except on the
 * lost-target path, which starts it at once. Tunables written by addSpecificConfigDefaults are
 * read back through clamped getters, which also feed the milestone, grimoire and description text.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.AssassinShadowManager;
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
 * Ruee des ombres, sort physique de l'Assassin. Ne se lance que si une cible est verrouillee ;
 * l'assaut des ombres est ensuite gere par {@link AssassinShadowManager}. Relancer pendant
 * l'assaut echange l'Assassin avec une de ses ombres.
 */
public class ShadowRushSpellDefinition implements ISpellDefinition {

    /**
     * The single shared definition; the private constructor keeps any other instance from being
     * made.
     */
    public static final ShadowRushSpellDefinition INSTANCE = new ShadowRushSpellDefinition();

    public static final String ID = "shadow_rush";
    /** Palier 10 : les ombres durent plus longtemps. */
    public static final String MILESTONE_LINGERING_SHADOWS = "lingering_shadows";
    /** Palier 20 : la derniere ombre frappe plus fort une cible affaiblie. */
    public static final String MILESTONE_COUP_DE_GRACE = "coup_de_grace";

    /** Reserve a l'Assassin. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("assassin");

    /**
     * Serves both as the written default for range_blocks and as the read fallback. It sits inside
     * getRange's 2..32 clamp.
     */
    private static final double DEFAULT_RANGE = 16.0;

    private ShadowRushSpellDefinition() {
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getNameKey() {
        return "spell.aylelrpgspells.shadow_rush.name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells.shadow_rush.desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells.shadow_rush.grimoire_desc";
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.OMBRE;
    }

    @Override
    public Item getSpellItem() {
        return ModItems.SHADOW_RUSH_BOOK.get();
    }

    @Override
    public int getRequiredLevel() {
        return 1;
    }

    @Override
    public boolean usesEndurance() {
        return true;
    }

    @Override
    public boolean isDefaultPhysical() {
        return true;
    }

    @Override
    public int getManaCost() {
        // Costs and cooldown come from this spell's config entry, with these fallbacks. The
        // 2400-tick cooldown is 120 s at the 20 ticks per second used by every /20.0 conversion
        // below.
        return JsonConfigManager.getSpellInt(ID, "mana_cost", 40);
    }

    @Override
    public int getHungerCost() {
        return JsonConfigManager.getSpellInt(ID, "hunger_cost", 3);
    }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(ID, "cooldown_ticks", 2400);
    }

    @Override
    public int getCastDurationTicks() {
        // Not configurable: 8 ticks is 0.4 s, the window during which the locked target can be
        // lost before onCastComplete.
        return 8;
    }

    @Override
    public String getDefaultCastAnimation() {
        return "cast_shadow_dance";
    }

    @Override
    public String getCastHeldObject() {
        return "shadow_daggers";
    }

    @Override
    public double getDefaultBaseDamage() {
        // Unlike the costs above, these damage defaults are returned as constants and are not read
        // through JsonConfigManager here.
        return 6.0;
    }

    @Override
    public double getDefaultRatioPercent() {
        return 70.0;
    }

    @Override
    public double getDefaultBaseDamagePerLevel() {
        return 0.10;
    }

    @Override
    public double getDefaultRatioPercentPerLevel() {
        return 0.10;
    }

    @Override
    public double getDefaultStandaloneBaseDamage() {
        return 5.0;
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells.shadow_rush.tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/shadow_rush.png");
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // Each key written here must stay identical to the key its getter reads, or the written
        // value is never used.
        entry.addProperty("range_blocks", DEFAULT_RANGE);
        // The _comment_ entries are prose for whoever edits the config; no getter reads them.
        entry.addProperty("_comment_summoned_shadows", "Ombres qui surgissent autour de l'Assassin au lancer, avant la ruee.");
        entry.addProperty("summoned_shadows", 2);
        entry.addProperty("_comment_strike_interval_ticks", "Ticks entre deux ombres qui frappent (5 = 0,25 s).");
        entry.addProperty("strike_interval_ticks", 5);
        entry.addProperty("_comment_shadow_reach_blocks", "Seules les ombres a cette distance de la cible y participent.");
        entry.addProperty("shadow_reach_blocks", 32.0);
        entry.addProperty("_comment_shadow_lifetime_ticks", "Duree des deux ombres qui surgissent (300 = 15 s).");
        entry.addProperty("shadow_lifetime_ticks", 300);
        entry.addProperty("_comment_return_window_ticks", "Apres la derniere ombre : relancer dans ce delai echange l'Assassin avec son ombre la plus eloignee de la cible (100 = 5 s).");
        entry.addProperty("return_window_ticks", 100);
        entry.addProperty("_comment_lingering_bonus_ticks", "Palier 10 : ticks de plus pour TOUTES les ombres de l'Assassin, tant que ce sort est dans sa barre (100 = 5 s).");
        entry.addProperty("lingering_bonus_ticks", 100);
        entry.addProperty("_comment_coup_de_grace", "Palier 20 : la derniere ombre multiplie ses degats sur une cible sous ce % de vie.");
        entry.addProperty("coup_de_grace_health_percent", 30.0);
        entry.addProperty("coup_de_grace_multiplier", 2.0);
    }

    @Override
    public JsonObject getDefaultMilestones() {
        // Keys are the milestone levels as strings, and the values are the effect ids that
        // getMilestoneDescription matches.
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_LINGERING_SHADOWS);
        m.addProperty("20", MILESTONE_COUP_DE_GRACE);
        return m;
    }

    // --- Config accessors ----------------------------------------------------------------------

    private double cfg(String key, double fallback) {
        // cfg and cfgInt always pass ID, so every key is looked up inside this spell's own entry.
        return JsonConfigManager.getSpellDouble(ID, key, fallback);
    }

    private int cfgInt(String key, int fallback) {
        return JsonConfigManager.getSpellInt(ID, key, fallback);
    }

    /** Portee de verrouillage de la cible (blocs). */
    public double getRange() {
        // Clamped to 2..32 blocks, so a configured 50 gives 32 and a configured 1 gives 2. The
        // same value bounds findTarget's lock.
        return Math.max(2.0, Math.min(32.0, cfg("range_blocks", DEFAULT_RANGE)));
    }

    /** Ombres invoquees au lancer. */
    public int getSummonedShadows() {
        // Clamped to 0..7; the default of 2 matches the written default.
        return Math.max(0, Math.min(7, cfgInt("summoned_shadows", 2)));
    }

    /** Ticks entre deux ombres qui frappent. */
    public int getStrikeIntervalTicks() {
        // The floor of 1 keeps strikes at least one tick apart. The default of 5 ticks is shown as
        // fmt(0.25), which gives "0.25".
        return Math.max(1, Math.min(20, cfgInt("strike_interval_ticks", 5)));
    }

    /** Rayon, depuis la cible, au-dela duquel une ombre ne participe pas a l'assaut. */
    public double getShadowReach() {
        // Clamped to 4..64 blocks around the target; the default of 32 lies inside.
        return Math.max(4.0, Math.min(64.0, cfg("shadow_reach_blocks", 32.0)));
    }

    /** Duree de vie des ombres qui surgissent. */
    public int getShadowLifetimeTicks() {
        // Clamped to 20..1200 ticks, that is 1 to 60 s; 300 is 15 s.
        return Math.max(20, Math.min(1200, cfgInt("shadow_lifetime_ticks", 300)));
    }

    /** Fenetre pour echanger l'Assassin avec l'ombre la plus eloignee juste apres la derniere ombre. */
    public int getReturnWindowTicks() {
        // Only floored at 0, so any positive window is kept as configured, with no upper cap.
        return Math.max(0, cfgInt("return_window_ticks", 100));
    }

    /** Bonus de vie des ombres actives (palier 10). */
    public int getLingeringBonusTicks() {
        // Clamped to 0..600 ticks; 100 is displayed as 5 s.
        return Math.max(0, Math.min(600, cfgInt("lingering_bonus_ticks", 100)));
    }

    /** Seuil de vie (%) sous lequel la derniere ombre multiplie ses degats (palier 20). */
    public double getCoupDeGraceHealthPercent() {
        // Bounded to a valid percentage, 0..100.
        return Math.max(0.0, Math.min(100.0, cfg("coup_de_grace_health_percent", 30.0)));
    }

    /** Multiplicateur de degats de l'achevement (palier 20). */
    public double getCoupDeGraceMultiplier() {
        // The floor of 1.0 means the multiplier can never reduce damage; the cap is 10.
        return Math.max(1.0, Math.min(10.0, cfg("coup_de_grace_multiplier", 2.0)));
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_LINGERING_SHADOWS.equals(effectId)) {
            // Ticks are converted to seconds for display, so 100 becomes fmt(5.0), which gives
            // "5".
            return Component.m_237110_("spell.aylelrpgspells.shadow_rush.milestone.lingering_shadows",
                    fmt(getLingeringBonusTicks() / 20.0));
        }
        if (MILESTONE_COUP_DE_GRACE.equals(effectId)) {
            return Component.m_237110_("spell.aylelrpgspells.shadow_rush.milestone.coup_de_grace",
                    fmt(getCoupDeGraceMultiplier()), fmt(getCoupDeGraceHealthPercent()));
        }
        // Unknown effect ids fall through to the interface default.
        return ISpellDefinition.super.getMilestoneDescription(effectId);
    }

    @Override
    public List<Component> getExtraGrimoireStatLines(int spellLevel) {
        // spellLevel is ignored because every value shown here is level-independent.
        return List.of(Component.m_237110_("spell.aylelrpgspells.shadow_rush.grimoire.stats",
                getSummonedShadows(), fmt(getRange()),
                fmt(getStrikeIntervalTicks() / 20.0), fmt(getReturnWindowTicks() / 20.0)));
    }

    /** Args: shadows, range, strike interval, return window, global shadow cap. */
    @Override
    public Object[] getDescriptionArgs() {
        // Level 1 is passed, but the overload ignores the level, so the result is the same for
        // every level.
        return getDescriptionArgs(1);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The fifth argument is the global shadow cap taken from AssassinShadowManager, not a
        // value from this spell's config.
        return new Object[]{
                getSummonedShadows(),
                fmt(getRange()),
                fmt(getStrikeIntervalTicks() / 20.0),
                fmt(getReturnWindowTicks() / 20.0),
                AssassinShadowManager.getMaxShadows()
        };
    }

    /** Nombre net quand il est entier, sinon 1 ou 2 decimales. */
    private static String fmt(double value) {
        // A whole number is printed without decimals, for example 5.0 gives "5". Otherwise 0.5
        // gives "0.5", 0.25 gives "0.25" and 1/3 gives "0.33". Locale.ROOT keeps a dot as the
        // decimal separator on every server locale.
        if (value == Math.rint(value)) {
            // The cast to long drops the trailing ".0" that String.valueOf(double) would print.
            return String.valueOf((long) value);
        }
        if (value * 10.0 == Math.rint(value * 10.0)) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // --- Cast ----------------------------------------------------------------------------------

    /** Sans cible verrouillee, le lancer est bloque. */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // A non-null message blocks the cast; null means a target is locked and nothing blocks it.
        return findTarget(player) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target", Component.m_237115_(getNameKey()))
                : null;
    }

    /** Meme verrouillage que les sorts de projectile. */
    private LivingEntity findTarget(ServerPlayer player) {
        // The lock distance is getRange, so changing range_blocks changes both the check and the
        // rush target.
        return SpellProjectileLauncher.findLockTarget(player, getRange());
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The lookup is repeated because the target found when the cast began may have died or
        // left range during the 8 cast ticks.
        LivingEntity target = findTarget(player);
        if (target == null) {
            // No rush starts here, so the effect never ends and cannot start the cooldown; it must
            // be started explicitly on this path.
            SpellCastManager.startCooldown(player, this); // filet de securite : cible perdue pendant l'incantation
            return;
        }
        // From here AssassinShadowManager owns the rush state, which isSustainedEffectActive and
        // swapDuringRush later query.
        AssassinShadowManager.startRush(player, this, spellLevel, target);
    }

    // --- Incantation prolongee -----------------------------------------------------------------

    /** Le cooldown part quand l'assaut s'acheve. */
    @Override
    public boolean startsCooldownOnEffectEnd() {
        // Delays the cooldown until the rush ends, which is why the no-target branch above starts
        // it by hand.
        return true;
    }

    @Override
    public boolean isSustainedEffectActive(ServerPlayer player) {
        // Rush state is keyed by player.m_20148_(), so this manager call must use the same key as
        // startRush.
        return AssassinShadowManager.isRushActive(player.m_20148_());
    }

    /** Relancer pendant l'assaut echange l'Assassin avec une de ses ombres. */
    @Override
    public void onPressWhileEffectActive(ServerPlayer player, int spellLevel) {
        // A press during the rush never starts a new cast or spends costs here; it only asks the
        // manager to swap.
        AssassinShadowManager.swapDuringRush(player);
    }
}
