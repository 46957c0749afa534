/*
 * Ties the shared spell book behaviour to the soul rip spell. The id, name key and description key
 * are read from SoulRipSpellDefinition.INSTANCE, while the element, rarity and tooltip keys are
 * fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.SoulRipSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class SoulRipBookItem extends SpellBookItem {
    @Override public String getSpellId() { return SoulRipSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return SoulRipSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return SoulRipSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * MORT element, so isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.MORT; }
    /**
     * COMMUN sets the base transmutation XP and the default fusion odds.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.soul_rip.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.soul_rip.rp"; }
}
