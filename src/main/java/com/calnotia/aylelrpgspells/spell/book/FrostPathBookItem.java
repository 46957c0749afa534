/*
 * Gives the frost path spell book its identity: id, name and description keys come from
 * FrostPathSpellDefinition.INSTANCE, and the element GIVRE and rarity COMMUN_RARE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.FrostPathSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class FrostPathBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return FrostPathSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return FrostPathSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return FrostPathSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.GIVRE;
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
        return "spell.aylelrpgspells.frost_path.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.frost_path.rp";
    }
}
