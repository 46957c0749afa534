/*
 * Gives the lightning spell book its identity: id, name and description keys come from
 * LightningSpellDefinition.INSTANCE, and the element FOUDRE and rarity BASIQUE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.LightningSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class LightningBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return LightningSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return LightningSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return LightningSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.FOUDRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    /**
     * Literal keys in the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.lightning.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.lightning.rp";
    }
}
