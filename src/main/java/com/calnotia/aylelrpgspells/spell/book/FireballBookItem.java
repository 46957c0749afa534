/*
 * Ties a spell book item to the FIREBALL constant of FireballSpellDefinition. FIREBALL is the very
 * first entry init registers, so SpellRegistry.get with this item's id returns that same object.
 * Element FEU, rarity BASIQUE and the classes and rp keys are constants set here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.FireballSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class FireballBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        // Reads FIREBALL, not INSTANCE, although init registers both of them.
        return FireballSpellDefinition.FIREBALL.getId();
    }

    @Override
    public String getSpellNameKey() {
        return FireballSpellDefinition.FIREBALL.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return FireballSpellDefinition.FIREBALL.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.FEU;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.BASIQUE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.fireball.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.fireball.rp";
    }
}
