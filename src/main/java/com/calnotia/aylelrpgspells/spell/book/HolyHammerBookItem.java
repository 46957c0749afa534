/*
 * Ties a spell book item to HolyHammerSpellDefinition.INSTANCE, taking its id, name key and
 * description key from that shared definition so they match the registry entry. Element LUMIERE,
 * rarity COMMUN_RARE and the classes and rp keys are fixed values declared in this class.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.HolyHammerSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class HolyHammerBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return HolyHammerSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return HolyHammerSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return HolyHammerSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.LUMIERE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN_RARE;
    }

    @Override
    public String getAllowedClassesKey() {
        // A hard-coded key that is not derived from getSpellId(), so it does not follow a change
        // to the definition's id.
        return "spell.aylelrpgspells.holy_hammer.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.holy_hammer.rp";
    }
}
