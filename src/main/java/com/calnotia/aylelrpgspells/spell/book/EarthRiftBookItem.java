/*
 * Gives the earth rift spell book its identity: id, name and description keys come from
 * EarthRiftSpellDefinition.INSTANCE, and the element TERRE and rarity COMMUN are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.EarthRiftSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class EarthRiftBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return EarthRiftSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return EarthRiftSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return EarthRiftSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.TERRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    /**
     * Literal keys in the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.earth_rift.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.earth_rift.rp";
    }
}
