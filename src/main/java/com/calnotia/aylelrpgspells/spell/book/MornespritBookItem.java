/*
 * Gives the mornesprit spell book its identity: id, name and description keys come from
 * MornespritSpellDefinition.INSTANCE, and the element MORT and rarity LEGENDAIRE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.MornespritSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class MornespritBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return MornespritSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return MornespritSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return MornespritSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.MORT;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.LEGENDAIRE;
    }

    /**
     * Literal keys in the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.mornesprit.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.mornesprit.rp";
    }
}
