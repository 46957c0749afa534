/*
 * Ties the shared spell book behaviour to the whip flurry spell. The id, name key and description
 * key come from WhipFlurrySpellDefinition.INSTANCE, and the element, rarity and tooltip keys are
 * fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WhipFlurrySpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class WhipFlurryBookItem extends SpellBookItem {
    @Override public String getSpellId() { return WhipFlurrySpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return WhipFlurrySpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return WhipFlurrySpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * PHYSIQUE element, so isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    /**
     * COMMUN sets the base transmutation XP and the default fusion odds.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.whip_flurry.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.whip_flurry.rp"; }
}
