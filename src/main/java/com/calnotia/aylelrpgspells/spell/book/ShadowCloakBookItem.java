/*
 * Ties a spell book item to the SHADOW_CLOAK constant of InvisibilitySpellDefinition, reading its
 * id, name key and description key from it. ShadowVeilBookItem uses the same definition class
 * through SHADOW_VEIL. Both report element OMBRE, but this one sets rarity LEGENDAIRE along with
 * its own classes and rp keys.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class ShadowCloakBookItem extends SpellBookItem {

    @Override
    public String getSpellId() {
        // The id comes from SHADOW_CLOAK, which init registers fourth, so a registry lookup with
        // it returns that object.
        return InvisibilitySpellDefinition.SHADOW_CLOAK.getId();
    }

    @Override
    public String getSpellNameKey() {
        return InvisibilitySpellDefinition.SHADOW_CLOAK.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return InvisibilitySpellDefinition.SHADOW_CLOAK.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return SpellElementType.OMBRE;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return TooltipStyle.Rarity.LEGENDAIRE;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells.shadow_cloak.tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells.shadow_cloak.rp";
    }
}
