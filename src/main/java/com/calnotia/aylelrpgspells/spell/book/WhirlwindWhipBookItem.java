/*
 * Ties a spell book item to the Whirlwind Whip spell. The id, name key and description key come
 * from the WhirlwindWhipSpellDefinition singleton, so they follow that definition. The element
 * (PHYSIQUE), the rarity (RARE) and the two tooltip translation keys are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WhirlwindWhipSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

/**
 * Book for the Whirlwind Whip spell.
 */
public class WhirlwindWhipBookItem extends SpellBookItem {

    /**
     * The id is delegated rather than written out, so the book always reports whatever getId
     * returns on the definition.
     */
    @Override
    public String getSpellId() { return WhirlwindWhipSpellDefinition.INSTANCE.getId(); }

    @Override
    public String getSpellNameKey() { return WhirlwindWhipSpellDefinition.INSTANCE.getNameKey(); }

    @Override
    public String getSpellDescriptionKey() { return WhirlwindWhipSpellDefinition.INSTANCE.getDescriptionKey(); }

    @Override
    public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }

    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.whirlwind_whip.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.whirlwind_whip.rp";
    }

}
