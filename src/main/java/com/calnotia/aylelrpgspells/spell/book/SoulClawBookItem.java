/*
 * Ties the shared spell book behaviour to the soul claw spell. The id, name key and description
 * key come from SoulClawSpellDefinition.INSTANCE, and the element, rarity and tooltip keys are
 * constants.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.SoulClawSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class SoulClawBookItem extends SpellBookItem {
    @Override public String getSpellId() { return SoulClawSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return SoulClawSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return SoulClawSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * MORT is not NEIGE, so isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.MORT; }
    /**
     * RARE selects the base transmutation XP and the fusion success row.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.soul_claw.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.soul_claw.rp"; }
}
