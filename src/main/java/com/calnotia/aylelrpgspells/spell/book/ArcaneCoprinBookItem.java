/*
 * Gives the arcane coprin spell book its identity: the id, name and description keys are read from
 * the ArcaneCoprinSpellDefinition singleton, while the element (ARCANE) and tooltip rarity (RARE)
 * are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneCoprinSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class ArcaneCoprinBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return ArcaneCoprinSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return ArcaneCoprinSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return ArcaneCoprinSpellDefinition.INSTANCE.getDescriptionKey();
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
     * This key and the role-play key are written out in full rather than built from getId() as
     * PhysicalSpellBookItem does, so a changed spell id leaves them as they are.
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.arcane_coprin.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.arcane_coprin.rp";
    }
}
