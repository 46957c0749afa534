/*
 * Gives the rune stone spell book its identity: id, name and description keys come from
 * RuneStoneSpellDefinition.INSTANCE, and the element ARCANE and rarity COMMUN_RARE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.RuneStoneSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class RuneStoneBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return RuneStoneSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return RuneStoneSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return RuneStoneSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.ARCANE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN_RARE;
    }

    /**
     * Literal keys in the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.rune_stone.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.rune_stone.rp";
    }
}
