/*
 * Ties a spell book item to AquaticOrbSpellDefinition.INSTANCE, reading its id, name key and
 * description key from that one shared object so they match the SpellRegistry entry. Element EAU,
 * rarity BASIQUE and the classes and rp keys are constants declared here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.AquaticOrbSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class AquaticOrbBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return AquaticOrbSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return AquaticOrbSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return AquaticOrbSpellDefinition.INSTANCE.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.EAU;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        // A hard-coded key that does not follow the definition's id; it has to be edited by hand
        // if the spell is renamed.
        return "spell.aylelrpgspells.aquatic_orb.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.aquatic_orb.rp";
    }
}
