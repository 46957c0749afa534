/*
 * Maps each item rarity to a translation key, a chat colour and an ARGB border colour, and adds
 * styled tooltip lines based on them. Callers pick a Rarity, which items can expose through
 * RarityStyledItem, and pass it to the static helpers. The helpers read the rarity's colour to
 * style names, labels and lines, and keep no state of their own.
 */
package com.calnotia.aylelrpgspells.style;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class TooltipStyle {

    /**
     * Each constant pairs the key for its displayed name with the ChatFormatting colour that the
     * helpers below apply.
     */
    public enum Rarity {
        BASIQUE("tooltip.aylelrpgspells.rarity.basic", ChatFormatting.GRAY),
        COMMUN("tooltip.aylelrpgspells.rarity.common", ChatFormatting.GREEN),
        COMMUN_RARE("tooltip.aylelrpgspells.rarity.uncommon_rare", ChatFormatting.DARK_GREEN),
        RARE("tooltip.aylelrpgspells.rarity.rare", ChatFormatting.BLUE),
        LEGENDAIRE("tooltip.aylelrpgspells.rarity.legendary", ChatFormatting.DARK_PURPLE),
        MYTHIQUE("tooltip.aylelrpgspells.rarity.mythic", ChatFormatting.GOLD),
        DIVIN("tooltip.aylelrpgspells.rarity.divine", ChatFormatting.RED);

        private final String translationKey;

        private final ChatFormatting color;

        Rarity(String translationKey, ChatFormatting color) {
            this.translationKey = translationKey;
            this.color = color;
        }

        public String getTranslationKey() { return translationKey; }
        public ChatFormatting getColor() { return color; }

        public Component getTranslatedName() {
            return Component.m_237115_(this.translationKey);
        }
    }

    public interface RarityStyledItem {
        Rarity getRarity();
    }

    /**
     * Values are 0xAARRGGBB with full alpha. The switch expression covers every Rarity, so adding
     * a constant without a case fails to compile.
     */
    public static int getBorderColor(Rarity rarity) {
        return switch (rarity) {
            case BASIQUE -> 0xFF9E9E9E;
            case COMMUN -> 0xFF55FF55;
            case COMMUN_RARE -> 0xFF1B5E20;
            case RARE -> 0xFF3F51B5;
            case LEGENDAIRE -> 0xFF9C27B0;
            case MYTHIQUE -> 0xFFFF9800;
            case DIVIN -> 0xFFD32F2F;
        };
    }

    /**
     * Construit un composant "Nom de l'objet" colorisé selon la rareté
     */
    public static Component buildTranslatedItemName(String translationKey, Rarity rarity) {
        return Component.m_237115_(translationKey)
                .m_130944_(rarity.getColor(), ChatFormatting.BOLD);
    }

    /**
     * Appends lines to tooltip in order: the rarity label with the coloured rarity name, a
     * separator component, each rpLines entry styled grey and italic, another separator, the
     * effect label in the rarity colour, then each effectLines entry in grey.
     */
    public static void addStandardTranslatedTooltip(List<Component> tooltip, Rarity rarity, List<Component> rpLines, List<Component> effectLines) {
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.rarity_label").m_7220_(
                rarity.getTranslatedName().m_6881_().m_130940_(rarity.getColor())
        ));
        tooltip.add(Component.m_237119_());

        // If rpLines is empty, both separators are still added back to back.
        for (Component line : rpLines) {
            tooltip.add(line.m_6881_().m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }

        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.aylelrpgspells.effect_label").m_130940_(rarity.getColor()));

        for (Component line : effectLines) {
            tooltip.add(line.m_6881_().m_130940_(ChatFormatting.GRAY));
        }
    }
}
