/*
 * Ties a spell book item to the water bubble spell. The id, name key and description key come from
 * the shared WaterBubbleSpellDefinition.INSTANCE, so they follow that definition. The element, the
 * rarity and the two tooltip keys are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

/**
 * Livre dédié au sort « Bulle d'Eau » (RARE, EAU).
 */
public class WaterBubbleBookItem extends SpellBookItem {
    @Override
    public String getSpellId() { return WaterBubbleSpellDefinition.INSTANCE.getId(); }
    @Override
    public String getSpellNameKey() { return WaterBubbleSpellDefinition.INSTANCE.getNameKey(); }
    @Override
    public String getSpellDescriptionKey() { return WaterBubbleSpellDefinition.INSTANCE.getDescriptionKey(); }
    @Override
    public SpellElementType getElement() { return SpellElementType.EAU; }
    @Override
    public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.RARE; }
    @Override
    public String getAllowedClassesKey() { return "spell.aylelrpgspells.water_bubble.tooltip.classes"; }
    @Override
    public String getRpDescriptionKey() { return "spell.aylelrpgspells.water_bubble.rp"; }
}
