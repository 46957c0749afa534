/*
 * Gives the snow powder spell book its identity: id, name and description keys come from
 * SnowPowderSpellDefinition.INSTANCE, and the element NEIGE and rarity BASIQUE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.SnowPowderSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class SnowPowderBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return SnowPowderSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return SnowPowderSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return SnowPowderSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows NEIGE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.NEIGE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.snow_powder.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.snow_powder.rp";
    }
}
