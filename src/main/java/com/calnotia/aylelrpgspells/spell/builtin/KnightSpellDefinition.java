/*
 * Supplies the shared behaviour of the knight spells. It builds translation keys and the icon path
 * from getId, and fixes the physical element, a level 1 requirement and zero cast time. Costs and
 * cooldown are read from config, with each subclass's defaultCost and defaultCooldownTicks as
 * fallbacks. Subclasses add their own keys, read them through cfg, and format numbers for text
 * with fmt.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Base des sorts de la carte Chevalier :
 *  <ul>
 *   <li>{@link #usesEndurance()} à {@code true} : les dégâts mêlent le FLAT
 *       de la capacité à un pourcentage d'endurance ;</li>
 *   <li>{@link #getAllowedCardIds()} fixé à {@code chevalier}.</li>
 * </ul>
 * Chaque sous-classe fixe son coût et son cooldown de départ, que la config
 * peut remplacer.
 */
public abstract class KnightSpellDefinition implements ISpellDefinition {

    public static final List<String> ALLOWED_CARD_IDS = List.of("chevalier");

    /**
     * Fallback for mana_cost when the spell's config has no value.
     */
    protected abstract int defaultCost();

    protected abstract int defaultCooldownTicks();

    @Override
    public String getNameKey() {
        // Keys follow the spell id, so knight_lance gives spell.aylelrpgspells.knight_lance.name.
        return "spell.aylelrpgspells." + getId() + ".name";
    }

    @Override
    public String getDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".desc";
    }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".grimoire_desc";
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.PHYSIQUE;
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
    public String getDefaultCastAnimation() {
        return "";
    }

    @Override
    public int getManaCost() {
        // Config takes priority over the subclass default; with no entry the lance costs 20 and
        // the sentence 50.
        return JsonConfigManager.getSpellInt(getId(), "mana_cost", defaultCost());
    }

    @Override
    public int getHungerCost() {
        // Hunger cost has a single default of 2 for every knight spell, unlike mana cost and
        // cooldown.
        return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 2);
    }

    @Override
    public int getCooldownTicks() {
        return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", defaultCooldownTicks());
    }

    @Override
    public int getCastDurationTicks() {
        return 0; // instantané
    }

    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells." + getId() + ".tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
            "textures/spells/" + getId() + ".png");
    }

    @Override
    public List<String> getAllowedCardIds() {
        return ALLOWED_CARD_IDS;
    }

    @Override
    public Object[] getDescriptionArgs() {
        // The variant without a level falls back to the subclass's level 1 arguments.
        return getDescriptionArgs(1);
    }

    // --- Config partagée ---

    protected double cfg(String key, double fallback) {
        return JsonConfigManager.getSpellDouble(getId(), key, fallback);
    }

    protected static String fmt(double value) {
        // Whole numbers lose their decimals, so 5.0 gives "5".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // One decimal is used when that is exact, so 2.5 gives "2.5"; otherwise two are used, so
        // 1.25 gives "1.25" and 1.234 gives "1.23".
        if (value * 10.0 == Math.rint(value * 10.0)) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
