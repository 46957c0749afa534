/*
 * Ties the shared spell book behaviour to the snow storm spell. The id, name key and description
 * key follow SnowStormSpellDefinition.INSTANCE, while the element, rarity and both tooltip keys
 * are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.SnowStormSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class SnowStormBookItem extends SpellBookItem {
    @Override public String getSpellId() { return SnowStormSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return SnowStormSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return SnowStormSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * NEIGE makes the inherited isRewardOnly return true for this book.
     */
    @Override public SpellElementType getElement() { return SpellElementType.NEIGE; }
    /**
     * LEGENDAIRE feeds the base transmutation XP and the default fusion odds.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.LEGENDAIRE; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.snow_storm.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.snow_storm.rp"; }
}
