/*
 * Gives the chain lightning spell book its identity: the id, name and description keys are read
 * from ChainLightningSpellDefinition.INSTANCE, and the element (FOUDRE) and tooltip rarity
 * (COMMUN) are returned as constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.ChainLightningSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class ChainLightningBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return ChainLightningSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return ChainLightningSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return ChainLightningSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book keeps FOUDRE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.FOUDRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.chain_lightning.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.chain_lightning.rp";
    }
}
