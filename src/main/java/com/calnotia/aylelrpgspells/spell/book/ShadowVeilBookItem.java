/*
 * Ties a spell book item to the SHADOW_VEIL constant of InvisibilitySpellDefinition, reading its
 * id, name key and description key from it. ShadowCloakBookItem uses the same definition class
 * through SHADOW_CLOAK. Both report element OMBRE, but this one sets rarity COMMUN along with its
 * own classes and rp keys.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class ShadowVeilBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        // The id comes from SHADOW_VEIL, which init registers third, just ahead of SHADOW_CLOAK.
        return InvisibilitySpellDefinition.SHADOW_VEIL.getId();
    }

    @Override
    public String getSpellNameKey() {
        return InvisibilitySpellDefinition.SHADOW_VEIL.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return InvisibilitySpellDefinition.SHADOW_VEIL.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.OMBRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.COMMUN;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.shadow_veil.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.shadow_veil.rp";
    }
}
