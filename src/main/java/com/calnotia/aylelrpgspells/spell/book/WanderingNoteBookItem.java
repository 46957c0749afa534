/*
 * Ties the shared spell book behaviour to the wandering note spell. The id, name key and
 * description key follow WanderingNoteSpellDefinition.INSTANCE, and the element, rarity and
 * tooltip keys are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.WanderingNoteSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class WanderingNoteBookItem extends SpellBookItem {
    @Override public String getSpellId() { return WanderingNoteSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return WanderingNoteSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return WanderingNoteSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * SON element, so the inherited isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.SON; }
    /**
     * COMMUN selects the base transmutation XP and the fusion success row.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.wandering_note.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.wandering_note.rp"; }
}
