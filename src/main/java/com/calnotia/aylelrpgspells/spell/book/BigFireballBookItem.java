/*
 * Ties a spell book item to the BIG_FIREBALL constant of FireballSpellDefinition rather than to
 * its FIREBALL or INSTANCE. Id, name key and description key come from that object, which init
 * registers second, just after FIREBALL. Element FEU, rarity COMMUN_RARE and the classes and rp
 * keys are set here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.FireballSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class BigFireballBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        // Because it reads BIG_FIREBALL, this item shares the definition class with
        // FireballBookItem yet reports its own id.
        return FireballSpellDefinition.BIG_FIREBALL.getId();
    }

    @Override
    public String getSpellNameKey() {
        return FireballSpellDefinition.BIG_FIREBALL.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return FireballSpellDefinition.BIG_FIREBALL.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.FEU;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN_RARE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.big_fireball.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.big_fireball.rp";
    }
}
