/*
 * Shared book class for spells that have no dedicated book item. The spell definition and the
 * tooltip rarity are passed in by ModItems; the id, name and description keys and the element come
 * from the definition, and the classes and role-play keys follow the same
 * spell.aylelrpgspells.<id>.* pattern as the dedicated books.
 */
package com.calnotia.aylelrpgspells.spell.book;

import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.style.TooltipStyle;

public class PhysicalSpellBookItem extends SpellBookItem {

    private final ISpellDefinition spell;
    private final TooltipStyle.Rarity rarity;

    public PhysicalSpellBookItem(ISpellDefinition spell, TooltipStyle.Rarity rarity) {
        super();
        this.spell = spell;
        this.rarity = rarity;
    }

    @Override
    public String getSpellId() {
        return spell.getId();
    }

    @Override
    public String getSpellNameKey() {
        return spell.getNameKey();
    }

    @Override
    public String getSpellDescriptionKey() {
        return spell.getDescriptionKey();
    }

    @Override
    public SpellElementType getElement() {
        return spell.getElement();
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return rarity;
    }

    @Override
    public String getAllowedClassesKey() {
        return "spell.aylelrpgspells." + spell.getId() + ".tooltip.classes";
    }

    @Override
    public String getRpDescriptionKey() {
        return "spell.aylelrpgspells." + spell.getId() + ".rp";
    }
}
