/*
 * Ties a spell book item to RunicTrapSpellDefinition.INSTANCE, passing through its id, name key
 * and description key so they agree with what SpellRegistry holds. Element ARCANE, rarity COMMUN
 * and the classes and rp keys are constants chosen here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.RunicTrapSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class RunicTrapBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return RunicTrapSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return RunicTrapSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return RunicTrapSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.ARCANE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    @Override
    public String getAllowedClassesKey() {
        // A literal key that is kept separate from the definition and must be edited by hand if
        // the spell's id changes.
        return "spell.aylelrpgspells.runic_trap.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.runic_trap.rp";
    }
}
