/*
 * Gives the frost bolt spell book its identity: id, name and description keys come from
 * FrostBoltSpellDefinition.INSTANCE, and the element GIVRE and rarity BASIQUE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.FrostBoltSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class FrostBoltBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return FrostBoltSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return FrostBoltSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return FrostBoltSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows GIVRE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.GIVRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.frost_bolt.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.frost_bolt.rp";
    }
}
