/*
 * Abstract base for Paladin chants: the constructor fixes built-in defaults, and the getters let
 * the spell's JSON entry override the costs, the cooldown and the heal values. Casting runs in
 * three steps. getCastBlockedMessage refuses a chant that needs an enemy when no target is held or
 * can be locked. onCastStart remembers a target for the cast time and passes it to onTargetChosen.
 * onCastComplete fetches the target again and calls the subclass's cast. Subclasses add their
 * behaviour through protected hooks, while the final methods keep the heal keys and heal lines
 * ahead of the subclass additions.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class PaladinSpellDefinition implements ISpellDefinition {

    /**
     * The one allowed card id, returned as the same unmodifiable list by getAllowedCardIds.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("paladin");

    protected final String id;
    /**
     * These are the built-in fallbacks; mana, hunger and cooldown can be overridden in JSON, but
     * castTicks can't.
     */
    private final int mana, hunger, cooldown, castTicks;
    private final double base, ratio, standalone, range;
    private final double healBase, healRatio;
    private final String animation;
    /**
     * This flag switches the targeting behaviour of getCastBlockedMessage, onCastStart and
     * onCastComplete together.
     */
    private final boolean needsEnemyTarget;

    protected PaladinSpellDefinition(String id, int mana, int hunger, int cooldownTicks, int castTicks,
                                     double base, double ratio, double standalone, double range,
                                     double healBase, double healRatio, String animation,
                                     boolean needsEnemyTarget) {
        this.id = id;
        this.mana = mana;
        this.hunger = hunger;
        this.cooldown = cooldownTicks;
        this.castTicks = castTicks;
        this.base = base;
        this.ratio = ratio;
        this.standalone = standalone;
        this.range = range;
        this.healBase = healBase;
        this.healRatio = healRatio;
        this.animation = animation;
        this.needsEnemyTarget = needsEnemyTarget;
    }

    // --- Identite & presentation ---

    @Override public String getId() { return id; }
    /**
     * All text keys are built from id, so a new chant needs matching entries under
     * spell.aylelrpgspells.<id>.
     */
    @Override public String getNameKey() { return "spell.aylelrpgspells." + id + ".name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells." + id + ".desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + id + ".grimoire_desc"; }

    /** Le Paladin lance tous ses chants en Lumiere. */
    @Override public SpellElementType getElement() { return SpellElementType.LUMIERE; }

    /**
     * Every chant is available from level 1.
     */
    @Override public int getRequiredLevel() { return 1; }

    // --- Couts & timings : defauts cables, surchargeables en json ---

    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(id, "mana_cost", mana); }
    /**
     * The config value wins; the constructor value is used only when the key is absent.
     */
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(id, "hunger_cost", hunger); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(id, "cooldown_ticks", cooldown); }

    /**
     * Unlike the costs, the cast time is read straight from the field and ignores config.
     */
    @Override public int getCastDurationTicks() { return castTicks; }

    // --- Degats de base : base + ratio ---

    /** Les chants du Paladin frappent physiquement. */
    @Override public boolean isDefaultPhysical() { return true; }

    /**
     * These feed the inherited damage lookups as defaults, not as final values.
     */
    @Override public double getDefaultBaseDamage() { return base; }
    @Override public double getDefaultRatioPercent() { return ratio; }

    /** Montee par niveau, seulement si la base ou le ratio est positif. */
    @Override public double getDefaultBaseDamagePerLevel() { return base > 0 ? 0.10 : 0.0; }
    /**
     * Per-level growth is 0.10 only when the built-in ratio is positive, so a chant with no ratio
     * gains none from levels.
     */
    @Override public double getDefaultRatioPercentPerLevel() { return ratio > 0 ? 0.10 : 0.0; }

    /**
     * Standalone damage and projectile range are also passed on only as defaults.
     */
    @Override public double getDefaultStandaloneBaseDamage() { return standalone; }
    @Override public double getDefaultProjectileRange() { return range; }

    @Override public String getDefaultCastAnimation() { return animation; }

    // --- Soins : base + ratio + montee par niveau ---

    /** Le chant soigne si heal_base ou heal_ratio_percent est positif. */
    public boolean heals() {
        // The config values are checked first; with both heal_base and heal_ratio_percent at 0,
        // the chant does not heal and gets no heal lines.
        return num("heal_base", healBase) > 0.0 || num("heal_ratio_percent", healRatio) > 0.0;
    }

    public double getHealBase(int spellLevel) {
        // For a base of 4 at level 5, steps is 4, giving 4 + 4 × 0.10 = 4.4; a negative config
        // total is raised to 0.
        return Math.max(0.0, num("heal_base", healBase)
                + steps(spellLevel) * num("heal_base_per_level", 0.10));
    }

    public double getHealRatioPercent(int spellLevel) {
        // The ratio grows the same way; a 20 percent ratio at level 3 gives 20 + 2 × 0.10 = 20.2.
        return Math.max(0.0, num("heal_ratio_percent", healRatio)
                + steps(spellLevel) * num("heal_ratio_percent_per_level", 0.10));
    }

    /** Un soin peut etre critique comme un coup : meme tirage, meme multiplicateur. */
    public boolean canHealCrit() {
        // Defaults to true when the key is absent.
        return JsonConfigManager.getSpellBoolean(id, "heal_can_crit", true);
    }

    // --- Config hooks : le defaut du soin, d'abord ---

    @Override
    public final void addSpecificConfigDefaults(JsonObject entry) {
        // Heal keys are written only when a built-in heal default is positive. The per-level value
        // of 0.1 matches the fallbacks in getHealBase and getHealRatioPercent.
        if (healBase > 0 || healRatio > 0) {
            entry.addProperty("_heal_comment", "Soin = heal_base + heal_ratio_percent % de la puissance "
                    + "MAGIQUE du Paladin (+ heal_base_per_level et heal_ratio_percent_per_level par niveau "
                    + "du sort), Muse du Barde comprise ; heal_can_crit : le soin peut etre critique "
                    + "(meme taux et meme puissance que les coups).");
            entry.addProperty("heal_base", healBase);
            entry.addProperty("heal_ratio_percent", healRatio);
            entry.addProperty("heal_base_per_level", 0.1);
            entry.addProperty("heal_ratio_percent_per_level", 0.1);
            entry.addProperty("heal_can_crit", true);
        }
        // The method is final, so subclass keys always come after the heal keys.
        addPaladinConfigDefaults(entry);
    }

    /**
     * Empty by default; subclasses override it to add their own keys.
     */
    protected void addPaladinConfigDefaults(JsonObject entry) {}

    // --- Fiche du grimoire : un hook par chant ---

    protected String getHealLineKey() {
        // Subclasses can point the heal line to a key of their own.
        return "spell.aylelrpgspells.paladin.grimoire.heal";
    }

    @Override
    public final List<Component> getExtraGrimoireStatLines(int spellLevel) {
        List<Component> lines = new ArrayList<>();
        // The heal lines always come first, and the subclass lines come after them.
        if (heals()) {
            lines.add(Component.m_237110_(getHealLineKey(),
                    fmt(getHealBase(spellLevel)),
                    fmt(getHealRatioPercent(spellLevel))));
            // The per-level increments are shown as configured, not multiplied by the level.
            lines.add(Component.m_237110_("spell.aylelrpgspells.paladin.grimoire.heal_per_level",
                    fmt(num("heal_base_per_level", 0.1)),
                    fmt(num("heal_ratio_percent_per_level", 0.1))));
        }
        addPaladinGrimoireLines(lines, spellLevel);
        return lines;
    }

    protected void addPaladinGrimoireLines(List<Component> lines, int spellLevel) {}

    /** Portee au niveau 1. */
    public double getRange() { return getProjectileRange(1); }

    // --- Helpers de config ---

    protected double num(String key, double def) { return JsonConfigManager.getSpellDouble(id, key, def); }
    /**
     * Integer version of num, reading the same spell entry.
     */
    protected int whole(String key, int def) { return JsonConfigManager.getSpellInt(id, key, def); }

    /**
     * Level 1 gives 0 steps, and levels below 1 also give 0, so growth never goes negative.
     */
    protected static int steps(int spellLevel) { return Math.max(0, spellLevel - 1); }

    public static String fmt(double value) {
        // Whole values print with no decimals: 5.0 becomes "5".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        // One decimal is enough when value × 10 is whole: 2.5 becomes "2.5". Locale.ROOT keeps the
        // dot as the separator.
        if (value * 10.0 == Math.rint(value * 10.0)) return String.format(Locale.ROOT, "%.1f", value);
        // Anything else is rounded to two places: 2.25 stays "2.25", and 1/3 becomes "0.33".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // === UTILITAIRES ===

    /** Clef de palier : {@code spell.aylelrpgspells.<id>.milestone.<key>}. */
    protected Component milestone(String key, Object... args) {
        // Milestone keys are scoped to this chant's id.
        return Component.m_237110_("spell.aylelrpgspells." + id + ".milestone." + key, args);
    }

    /** Clef de fiche : {@code spell.aylelrpgspells.<id>.grimoire.<key>}. */
    protected Component line(String key, Object... args) {
        return Component.m_237110_("spell.aylelrpgspells." + id + ".grimoire." + key, args);
    }

    // --- Canalisation & incantation ---

    /**
     * Chants without an enemy target are never blocked; the others need a
     * held target or a lockable one within range.
     */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // A chant with no enemy target is never blocked by targeting.
        if (!needsEnemyTarget) {
            return null;
        }
        // The range depends on the level, so higher levels may reach farther targets.
        double range = getProjectileRange(spellLevel);
        // A target that is already held counts before any lock search.
        if (ElementalSpellManager.heldTarget(player, range) != null) {
            return null;
        }
        // The message names the chant through its name key.
        return SpellProjectileLauncher.findLockTarget(player, range) == null
                ? Component.m_237110_("message.aylelrpgspells.cast.no_target",
                Component.m_237115_(getNameKey()))
                : null;
    }

    /** Remembers the target for the cast time and hands it to onTargetChosen. */
    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        // Only chants that need an enemy remember a target.
        if (!needsEnemyTarget) {
            return;
        }
        LivingEntity target = ElementalSpellManager.rememberTarget(
                player, getProjectileRange(spellLevel), getCastTimeTicks());
        // When no target is found, onTargetChosen is skipped.
        if (target != null) {
            onTargetChosen(player, spellLevel, target);
        }
    }

    /** Hook called with the remembered target. */
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {}

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // The method returns at once when m_5776_ is true on the player's level, so cast only runs
        // on the other side.
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (!needsEnemyTarget) {
            // Chants without a target get a null target.
            cast(player, spellLevel, null);
            return;
        }
        // The target is fetched again at completion; if that returns null, cast is skipped with no
        // message.
        LivingEntity target = ElementalSpellManager.castTarget(player, getProjectileRange(spellLevel));
        if (target != null) {
            cast(player, spellLevel, target);
        }
    }

    // --- Hooks ---

    /** Le chant lui-meme. target = null s'il ne cible pas d'ennemi. */
    protected abstract void cast(ServerPlayer player, int spellLevel, LivingEntity target);

    @Override
    public List<String> getExtraTooltipLines() {
        // The tooltip key is built from the id, like the other text keys.
        return List.of("spell.aylelrpgspells." + id + ".tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        // The icon path is built from the id, so the texture file must be named <id>.png.
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + id + ".png");
    }

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /** Sans niveau : arguments du niveau 1. */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }
}
