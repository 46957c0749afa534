/*
 * Abstract base that stores each elemental mage spell's fixed defaults from its constructor and
 * returns them through the ISpellDefinition getters; mana, hunger and cooldown can be overridden
 * per spell id in JsonConfigManager. A targeted spell runs in three steps. First,
 * getCastBlockedMessage refuses the cast when no enemy is held or found in range. Next,
 * onCastStart records the target through ElementalSpellManager and calls the onTargetChosen hook.
 * Last, onCastComplete fetches the target back and passes it to the subclass's cast. Untargeted
 * spells skip the first two steps and call cast with null. The element also selects which class
 * card ids may use the spell.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Shared base for the elemental mage spells.
 *
 * Spells that need a target lock the hovered enemy when the cast starts and fire onto it when the cast
 * completes; the others cast without a target. The element decides which mage classes may use the spell.
 */
public abstract class MageElementalSpellDefinition implements ISpellDefinition {

    /** Fallback when no element-specific class is known. */
    public static final List<String> ALLOWED_CARD_IDS = List.of("mage");

    /** Per-element class pools. */
    private static final List<String> FIRE_MAGES = List.of("mage_feu");
    /**
     * Each element maps to a one-class list, returned shared by cardIdsFor.
     */
    private static final List<String> WATER_MAGES = List.of("mage_eau");
    private static final List<String> FROST_MAGES = List.of("mage_givre");
    private static final List<String> LIGHTNING_MAGES = List.of("mage_foudre");
    private static final List<String> EARTH_MAGES = List.of("mage_terre");
    private static final List<String> AIR_MAGES = List.of("mage_air");
    private static final List<String> SNOW_MAGES = List.of("mage_neige");

    /** The mage classes an element's spells are allowed for. */
    public static List<String> cardIdsFor(SpellElementType element) {
        // A null element falls back to the generic mage list.
        if (element == null) return ALLOWED_CARD_IDS;
        return switch (element) {
            case FEU -> FIRE_MAGES;
            case EAU -> WATER_MAGES;
            case GIVRE -> FROST_MAGES;
            case FOUDRE -> LIGHTNING_MAGES;
            case TERRE -> EARTH_MAGES;
            case AIR -> AIR_MAGES;
            case NEIGE -> SNOW_MAGES;
            // Elements without a case, such as ARCANE, also fall back to the generic mage list.
            default -> ALLOWED_CARD_IDS;
        };
    }

    /**
     * Protected so subclasses can build their own config and translation keys from it.
     */
    protected final String id;
    private final SpellElementType element;
    /**
     * Mana, hunger and cooldown are only fallbacks behind config; cast ticks, damage values and
     * range are returned exactly as given.
     */
    private final int mana, hunger, cooldown, castTicks;
    private final double base, ratio, standalone, range;
    private final String animation;
    private final boolean needsTarget;

    /**
     * Several parameters share a type, so swapping two positional arguments at a call site
     * compiles without error. Keep the order: mana, hunger, cooldown, cast ticks, then base,
     * ratio, standalone, range.
     */
    protected MageElementalSpellDefinition(String id, SpellElementType element, int mana, int hunger,
                                           int cooldownTicks, int castTicks, double base, double ratio,
                                           double standalone, double range, String animation, boolean needsTarget) {
        this.id = id;
        this.element = element;
        this.mana = mana;
        this.hunger = hunger;
        this.cooldown = cooldownTicks;
        this.castTicks = castTicks;
        this.base = base;
        this.ratio = ratio;
        this.standalone = standalone;
        this.range = range;
        this.animation = animation;
        this.needsTarget = needsTarget;
    }

    @Override public String getId() { return id; }
    @Override public String getNameKey() { return "spell.aylelrpgspells." + id + ".name"; }
    @Override public String getDescriptionKey() { return "spell.aylelrpgspells." + id + ".desc"; }
    @Override public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + id + ".grimoire_desc"; }
    @Override public SpellElementType getElement() { return element; }
    @Override public int getRequiredLevel() { return 1; }

    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(id, "mana_cost", mana); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(id, "hunger_cost", hunger); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(id, "cooldown_ticks", cooldown); }
    @Override public int getCastDurationTicks() { return castTicks; }

    @Override public double getDefaultBaseDamage() { return base; }
    @Override public double getDefaultRatioPercent() { return ratio; }
    /**
     * Every subclass shares the 0.1 per-level increments.
     */
    @Override public double getDefaultBaseDamagePerLevel() { return 0.1; }
    @Override public double getDefaultRatioPercentPerLevel() { return 0.1; }
    @Override public double getDefaultStandaloneBaseDamage() { return standalone; }

    @Override public double getDefaultProjectileRange() { return range; }
    @Override public String getDefaultCastAnimation() { return animation; }

    /**
     * Range at spell level 1.
     */
    public double getRange() { return getProjectileRange(1); }
    /**
     * Helpers for subclass-specific config keys, always read under this spell's id.
     */
    protected double num(String key, double def) { return JsonConfigManager.getSpellDouble(id, key, def); }
    protected int whole(String key, int def) { return JsonConfigManager.getSpellInt(id, key, def); }

    /** Description args at spell level 1. */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    /** Whole numbers read as "25", not "25.0"; others keep one decimal. */
    protected static String fmt(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    /** Translatable upgrade-milestone description. */
    protected Component milestone(String suffix, Object... args) {
        // The suffix completes the key and args fill its placeholders.
        return Component.m_237110_("spell.aylelrpgspells." + id + ".milestone." + suffix, args);
    }

    /** {@code null} (cast allowed) unless a target is needed and none is held or in range. */
    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Untargeted spells are never blocked here.
        if (!needsTarget) return null;
        double range = getProjectileRange(spellLevel);
        // A held target within range permits the cast before any scan is run.
        if (ElementalSpellManager.heldTarget(player, range) != null) return null;
        // A target found by the scan is not stored here; onCastStart records the target.
        LivingEntity scanTarget = SpellProjectileLauncher.findLockTarget(player, range);
        if (scanTarget == null) {
            // The spell's translated name is the message argument.
            return Component.m_237110_("message.aylelrpgspells.cast.no_target",
                    Component.m_237115_(getNameKey()));
        }
        return null;
    }

    /** Remember the hovered foe for the cast; override {@link #onTargetChosen} to add an on-target effect. */
    @Override
    public void onCastStart(ServerPlayer player, int spellLevel) {
        if (!needsTarget) return;
        // Range and cast time are passed to the manager, and the hook runs only when a target came
        // back, so overrides never receive null.
        LivingEntity target = ElementalSpellManager.rememberTarget(player, getProjectileRange(spellLevel), getCastTimeTicks());
        if (target != null) onTargetChosen(player, spellLevel, target);
    }

    /** Hook for an effect applied to the locked target at cast start. */
    protected void onTargetChosen(ServerPlayer player, int spellLevel, LivingEntity target) {
    }

    @Override
    public void onCastComplete(ServerPlayer player, int spellLevel) {
        // Everything below runs only when this level check is false.
        if (player.m_9236_().m_5776_()) return;
        if (!needsTarget) {
            cast(player, spellLevel, null);
            return;
        }
        // The target is resolved again at completion; when none comes back, cast is not called and
        // nothing else happens here.
        LivingEntity target = ElementalSpellManager.castTarget(player, getProjectileRange(spellLevel));
        if (target != null) cast(player, spellLevel, target);
    }

    /** The element-specific payload, fired onto {@code target} ({@code null} when untargeted). */
    protected abstract void cast(ServerPlayer player, int spellLevel, LivingEntity target);

    @Override public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells." + id + ".tooltip.classes");
    }
    @Override public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + id + ".png");
    }
    /**
     * The element selects the class list through cardIdsFor.
     */
    @Override public List<String> getAllowedCardIds() { return cardIdsFor(element); }

    /** Arcane spells scale their mana cost by the caster's arcane mana-cost multiplier. */
    @Override
    public double getResourceCost(ServerPlayer player, int spellLevel) {
        // Only ARCANE spells with a non-null player apply the multiplier; for example, 30 mana
        // with a multiplier of 0.8 costs 24.0.
        double cost = getManaCost();
        if (element == SpellElementType.ARCANE && player != null) {
            cost *= LevelingBridge.getArcaneManaCostMultiplier(player);
        }
        return cost;
    }
}
