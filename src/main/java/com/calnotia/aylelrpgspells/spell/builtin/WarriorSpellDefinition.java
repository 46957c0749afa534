/*
 * Provides the shared behaviour of warrior spells: physical element, endurance use, required level
 * 1, the "guerrier" card restriction, and translation keys and icon path built from getId().
 * Subclasses supply their id plus default cost and cooldown. Mana, hunger and cooldown values are
 * then read from that spell's config entry, using those defaults. Casting is blocked whenever
 * WarriorSpellManager reports no weapon stance, and targeted subclasses extend this by calling
 * super first.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.handler.WarriorSpellManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Base commune aux sorts Guerrier :
 * <ul>
 *   <li><b>Élément</b> : physique.</li>
 *   <li><b>Arme obligatoire</b> : le lancer est bloqué sans stance d'arme.</li>
 *   <li><b>Cartes</b> : réservés à la carte "guerrier".</li>
 *   <li><b>Endurance</b> : utilisent {@link #usesEndurance()}.</li>
 * </ul>
 */
public abstract class WarriorSpellDefinition implements ISpellDefinition {

    public static final List<String> ALLOWED_CARD_IDS = List.of("guerrier");

    /**
     * Fallbacks used by getManaCost and getCooldownTicks when the config entry has no value.
     */
    protected abstract int defaultCost();
    protected abstract int defaultCooldownTicks();

    @Override
    public String getNameKey() { return "spell.aylelrpgspells." + getId() + ".name"; }

    @Override
    public String getDescriptionKey() { return "spell.aylelrpgspells." + getId() + ".desc"; }

    @Override
    public String getGrimoireDescriptionKey() {
        return "spell.aylelrpgspells." + getId() + ".grimoire_desc";
    }

    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    @Override public int getRequiredLevel() { return 1; }

    @Override public boolean usesEndurance() { return true; }
    @Override public boolean isDefaultPhysical() { return true; }

    @Override public String getDefaultCastAnimation() { return ""; }

    /**
     * Cost is read from the mana_cost key with the subclass default; hunger cost defaults to 2 for
     * every warrior spell.
     */
    @Override public int getManaCost() { return JsonConfigManager.getSpellInt(getId(), "mana_cost", defaultCost()); }
    @Override public int getHungerCost() { return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 2); }
    @Override public int getCooldownTicks() { return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", defaultCooldownTicks()); }

    /** Instantanés par défaut. */
    @Override public int getCastDurationTicks() { return 0; }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        // Null lets the cast proceed; a non-null message blocks it, here the needs-weapon text
        // when no stance is found.
        return WarriorSpellManager.stanceOf(player) != null
                ? null : WarriorSpellManager.needsWeaponMessage(this);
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

    @Override public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * The level-free form uses level 1, so milestone-dependent values show their base form.
     */
    @Override public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    /**
     * Whole numbers print without decimals (12.0 gives "12"). Others print with one decimal in the
     * root locale, so the separator is always a dot (2.75 gives "2.8").
     */
    protected static String fmt(double value) {
        return value == Math.floor(value)
                ? String.valueOf((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }
}
