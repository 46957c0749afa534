/*
 * Base for archer spells. It fixes the element, school, required level and physical flag, and
 * builds translation keys and the icon path from the spell id. It reads mana, hunger and cooldown
 * from per-spell JSON config, falling back to defaults that subclasses supply. Subclasses provide
 * the id, the default cost and the default cooldown, and use cfg, cfgInt and fmt to read their own
 * keys and format numbers for text.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellElementType;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Família de magias do arqueiro, com os defaults comuns de classe e tooltip. */
public abstract class ArcherSpellDefinition implements ISpellDefinition {
    /**
     * Only the archer card id is allowed for these spells. The list is immutable and shared by
     * every subclass.
     */
    public static final List<String> ALLOWED_CARD_IDS = List.of("archer");

    protected abstract int defaultCost();
    protected abstract int defaultCooldownTicks();

    @Override
    public String getNameKey() { return "spell.aylelrpgspells." + getId() + ".name"; }

    @Override
    public String getDescriptionKey() { return "spell.aylelrpgspells." + getId() + ".desc"; }

    @Override
    public String getGrimoireDescriptionKey() { return "spell.aylelrpgspells." + getId() + ".grimoire_desc"; }

    @Override
    public SpellElementType getElement() { return SpellElementType.PHYSIQUE; }

    @Override
    public int getRequiredLevel() { return 1; }

    @Override
    public boolean isDefaultPhysical() { return true; }

    @Override
    public String getDefaultSchool() { return "ranged"; }

    @Override
    public String getLegacyDefaultSchool() { return "physical"; }

    /**
     * The configured value wins when present; otherwise the subclass default is used, such as 30
     * for arrow rain. Hunger falls back to 2 for every archer spell.
     */
    @Override
    public int getManaCost() { return JsonConfigManager.getSpellInt(getId(), "mana_cost", defaultCost()); }

    @Override
    public int getHungerCost() { return JsonConfigManager.getSpellInt(getId(), "hunger_cost", 2); }

    @Override
    public int getCooldownTicks() { return JsonConfigManager.getSpellInt(getId(), "cooldown_ticks", defaultCooldownTicks()); }

    @Override
    public Component getCastBlockedMessage(ServerPlayer player, int spellLevel) {
        return DoubleArrowSpellDefinition.bowRequiredMessage(player, this);
    }
    @Override
    public List<String> getExtraTooltipLines() {
        return List.of("spell.aylelrpgspells." + getId() + ".tooltip.classes");
    }

    @Override
    public ResourceLocation getIconTexture() {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "textures/spells/" + getId() + ".png");
    }

    @Override
    public List<String> getAllowedCardIds() { return ALLOWED_CARD_IDS; }

    /**
     * The level-less form describes the spell as it is at level 1.
     */
    @Override
    public Object[] getDescriptionArgs() { return getDescriptionArgs(1); }

    /**
     * Both helpers look up keys under this spell's id, so two subclasses can use the same key name
     * without clashing.
     */
    protected double cfg(String key, double fallback) { return JsonConfigManager.getSpellDouble(getId(), key, fallback); }
    protected int cfgInt(String key, int fallback) { return JsonConfigManager.getSpellInt(getId(), key, fallback); }
    /**
     * Whole numbers print without decimals and other numbers with one decimal. The root locale
     * keeps the separator a dot, so 4.0 gives "4" and 2.5 gives "2.5".
     */
    protected static String fmt(double value) { return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value); }
}
