/*
 * Ties a spell book item to the Wind Spiral spell. The id, name key and description key come from
 * the WindSpiralSpellDefinition singleton. The element (AIR), the rarity (BASIQUE) and the two
 * tooltip translation keys are constants here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WindSpiralSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

/**
 * Book for the Wind Spiral spell (Air, Basique).
 */
public class WindSpiralBookItem extends SpellBookItem {

    /**
     * Delegating to the definition keeps this id equal to the definition's own getId result.
     */
    @Override
    public String getSpellId() { return WindSpiralSpellDefinition.INSTANCE.getId(); }

    @Override
    public String getSpellNameKey() { return WindSpiralSpellDefinition.INSTANCE.getNameKey(); }

    @Override
    public String getSpellDescriptionKey() { return WindSpiralSpellDefinition.INSTANCE.getDescriptionKey(); }

    @Override
    public SpellElementType getElement() { return SpellElementType.AIR; }

    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.BASIQUE; }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.wind_spiral.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.wind_spiral.rp";
    }

}
