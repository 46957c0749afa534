/*
 * Gives the double arrow spell book its identity: id, name and description keys come from
 * DoubleArrowSpellDefinition.INSTANCE, and the element PHYSIQUE and rarity COMMUN are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.DoubleArrowSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class DoubleArrowBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return DoubleArrowSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return DoubleArrowSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return DoubleArrowSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows PHYSIQUE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.PHYSIQUE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.double_arrow.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.double_arrow.rp";
    }
}
