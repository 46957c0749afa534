/*
 * Gives the death skulls spell book its identity: id, name and description keys come from
 * DeathSkullsSpellDefinition.INSTANCE, and the element MORT and rarity COMMUN_RARE are constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.DeathSkullsSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class DeathSkullsBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return DeathSkullsSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return DeathSkullsSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return DeathSkullsSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.MORT;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN_RARE;
    }

    /**
     * Literal keys following the spell.aylelrpgspells.<id>.* pattern; they stay the same if the
     * definition's id changes, unlike the keys PhysicalSpellBookItem builds from getId().
     */
    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.death_skulls.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.death_skulls.rp";
    }
}
