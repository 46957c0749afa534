/*
 * Ties the shared spell book behaviour to the snowball conductor spell. The id, name key and
 * description key follow SnowballConductorSpellDefinition.INSTANCE, and the element, rarity and
 * tooltip keys are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.SnowballConductorSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class SnowballConductorBookItem extends SpellBookItem {
    @Override public String getSpellId() { return SnowballConductorSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return SnowballConductorSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return SnowballConductorSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * NEIGE makes the inherited isRewardOnly return true, as for the snow storm book.
     */
    @Override public SpellElementType getElement() { return SpellElementType.NEIGE; }
    /**
     * COMMUN selects this book's base transmutation XP and fusion success row.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.snowball_conductor.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.snowball_conductor.rp"; }
}
