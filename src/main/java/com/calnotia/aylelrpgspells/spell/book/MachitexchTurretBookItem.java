/*
 * Gives the machitexch turret spell book its identity: the id, name and description keys come from
 * MachitexchTurretSpellDefinition.INSTANCE, and the element ARCANE and rarity LEGENDAIRE are
 * constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.MachitexchTurretSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class MachitexchTurretBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        return MachitexchTurretSpellDefinition.INSTANCE.getId();
    }

    @Override
    public String getSpellNameKey() {
        return MachitexchTurretSpellDefinition.INSTANCE.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return MachitexchTurretSpellDefinition.INSTANCE.getDescriptionKey();
    }

    /**
     * Fixed here instead of read from the definition with getElement() as PhysicalSpellBookItem
     * does, so this book shows ARCANE whatever the definition returns.
     */
    @Override
    public SpellElementType getElement() {
        return SpellElementType.ARCANE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.LEGENDAIRE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.machitexch_turret.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.machitexch_turret.rp";
    }
}
