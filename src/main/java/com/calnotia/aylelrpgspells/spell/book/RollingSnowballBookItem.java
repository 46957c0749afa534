/*
 * Gives the rolling snowball spell book its identity: the id, name and description keys come from
 * RollingSnowballSpellDefinition.INSTANCE, and the element NEIGE and rarity COMMUN_RARE are
 * constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.RollingSnowballSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class RollingSnowballBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return RollingSnowballSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return RollingSnowballSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return RollingSnowballSpellDefinition.INSTANCE.getDescriptionKey();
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
        return TooltipStyle.Rarity.COMMUN_RARE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.rolling_snowball.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.rolling_snowball.rp";
    }
}
