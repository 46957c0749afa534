/*
 * Ties the shared spell book behaviour to the torrent spell. The id, name key and description key
 * follow TorrentSpellDefinition.INSTANCE, and the element, rarity and tooltip keys are fixed here.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.TorrentSpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class TorrentBookItem extends SpellBookItem {
    @Override public String getSpellId() { return TorrentSpellDefinition.INSTANCE.getId(); }
    @Override public String getSpellNameKey() { return TorrentSpellDefinition.INSTANCE.getNameKey(); }
    @Override public String getSpellDescriptionKey() { return TorrentSpellDefinition.INSTANCE.getDescriptionKey(); }
    /**
     * EAU element, so isRewardOnly returns false.
     */
    @Override public SpellElementType getElement() { return SpellElementType.EAU; }
    /**
     * COMMUN selects the base transmutation XP and the fusion success row.
     */
    @Override public TooltipStyle.Rarity getRarity() { return TooltipStyle.Rarity.COMMUN; }
    @Override public String getAllowedClassesKey() { return "spell.aylelrpgspells.torrent.tooltip.classes"; }
    @Override public String getRpDescriptionKey() { return "spell.aylelrpgspells.torrent.rp"; }
}
