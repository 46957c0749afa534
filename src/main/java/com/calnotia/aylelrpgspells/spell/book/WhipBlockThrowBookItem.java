/*
 * Ties a spell book item to the whip block throw spell. The id, name key and description key come
 * from the shared WhipBlockThrowSpellDefinition.INSTANCE. The PHYSIQUE element, the COMMUN_RARE
 * rarity and both tooltip keys are set directly in this class.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WhipBlockThrowSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

/**
 * Livre dédié au sort « Projectile de Bloc Lancé au Fouet ».
 */
public class WhipBlockThrowBookItem extends SpellBookItem {
    @Override
    public String getSpellId() { return WhipBlockThrowSpellDefinition.INSTANCE.getId(); }
    @Override
    public String getSpellNameKey() { return WhipBlockThrowSpellDefinition.INSTANCE.getNameKey(); }
    @Override
    public String getSpellDescriptionKey() { return WhipBlockThrowSpellDefinition.INSTANCE.getDescriptionKey(); }
    @Override
    public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }
    @Override
    public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN_RARE; }
    @Override
    public String getAllowedClassesKey() { return "spell.aylelrpgspells.whip_block_throw.tooltip.classes"; }
    @Override
    public String getRpDescriptionKey() { return "spell.aylelrpgspells.whip_block_throw.rp"; }
}
