/*
 * Ties the shared spell book behaviour to the tsunami spell. The id, name key and description key
 * come from TsunamiSpellDefinition.INSTANCE, while the element, rarity and tooltip keys are
 * constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.TsunamiSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class TsunamiBookItem extends SpellBookItem {
    @Override public String getSpellId() { return TsunamiSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return TsunamiSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return TsunamiSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * EAU element, so isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.EAU; }
    /**
     * MYTHIQUE feeds the base transmutation XP and the default fusion odds.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.MYTHIQUE; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.tsunami.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.tsunami.rp"; }
}
