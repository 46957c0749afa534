/*
 * Gives the elemental convergence spell book its identity: the id, name and description keys come
 * from ElementalConvergenceSpellDefinition.INSTANCE, and the element ARCANE and rarity RARE are
 * constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.ElementalConvergenceSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class ElementalConvergenceBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return ElementalConvergenceSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return ElementalConvergenceSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return ElementalConvergenceSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.ARCANE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.RARE;
    }

    /**
     * Literal keys in the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.elemental_convergence.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.elemental_convergence.rp";
    }
}
