/*
 * Gives the gust spell book its identity: id, name and description keys come from
 * GustSpellDefinition.INSTANCE, and the element AIR and rarity COMMUN are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.GustSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class GustBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return GustSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return GustSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return GustSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows AIR whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.AIR;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.gust.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.gust.rp";
    }
}
