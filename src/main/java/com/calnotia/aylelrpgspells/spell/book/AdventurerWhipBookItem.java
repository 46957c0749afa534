/*
 * Ties a spell book item to AdventurerWhipSpellDefinition.INSTANCE. Its id, name key and
 * description key are read from that shared definition, so they match what SpellRegistry stores
 * for the same id. Element PHYSIQUE, rarity BASIQUE and the classes and rp keys are fixed values
 * set in this class.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class AdventurerWhipBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return AdventurerWhipSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return AdventurerWhipSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return AdventurerWhipSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.PHYSIQUE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        // This is a literal string, not built from getSpellId(), so changing the definition's id
        // would leave this key as it is.
        return "spell.aylelrpgspells.adventurer_whip.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.adventurer_whip.rp";
    }
}
