/*
 * Gives the earth spike spell book its identity: id, name and description keys come from
 * EarthSpikeSpellDefinition.INSTANCE, and the element TERRE and rarity BASIQUE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.EarthSpikeSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class EarthSpikeBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return EarthSpikeSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return EarthSpikeSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return EarthSpikeSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows TERRE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.TERRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.earth_spike.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.earth_spike.rp";
    }
}
