/*
 * Ties a spell book item to DelugeSpellDefinition.INSTANCE, whose id, name key and description key
 * it passes through unchanged. Element EAU, rarity MYTHIQUE and the classes and rp keys are fixed
 * values set in this class, not read from the definition.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.DelugeSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class DelugeBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return DelugeSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return DelugeSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return DelugeSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.EAU;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.MYTHIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        // A literal key that stays the same even if the definition's id changes.
        return "spell.aylelrpgspells.deluge.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.deluge.rp";
    }
}
