/*
 * Lists the spell elements; ISpellDefinition.getElement returns one of them. Each constant pairs a
 * translation key, a display symbol, a chat formatting colour and an int colour. getId gives the
 * lower-case constant name, and getParchmentColor substitutes separate colours for seven elements
 * while the rest reuse their main colour.
 */
package com.calnotia.aylelrpgspells.spell;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public enum SpellElementType {
    FEU("spell.aylelrpgspells.element.feu", "🔥", ChatFormatting.RED, 0xFFFF6A00),
    EAU("spell.aylelrpgspells.element.eau", "💧", ChatFormatting.BLUE, 0xFF00A8FF),
    GIVRE("spell.aylelrpgspells.element.givre", "❄", ChatFormatting.AQUA, 0xFF9FE8FF),
    TERRE("spell.aylelrpgspells.element.terre", "🌿", ChatFormatting.GREEN, 0xFF8B5E3C),
    AIR("spell.aylelrpgspells.element.air", "🌀", ChatFormatting.WHITE, 0xFFB0E0FF),
    FOUDRE("spell.aylelrpgspells.element.foudre", "⚡", ChatFormatting.YELLOW, 0xFFFFD700),
    ARCANE("spell.aylelrpgspells.element.arcane", "✦", ChatFormatting.LIGHT_PURPLE, 0xFFD27CFF),
    OMBRE("spell.aylelrpgspells.element.ombre", "🌑", ChatFormatting.DARK_PURPLE, 0xFF6A0DAD),
    LUMIERE("spell.aylelrpgspells.element.lumiere", "✨", ChatFormatting.YELLOW, 0xFFFFF9C4),
    MORT("spell.aylelrpgspells.element.mort", "☠", ChatFormatting.DARK_AQUA, 0xFF4FD1E0),
    NEUTRE("spell.aylelrpgspells.element.neutre", "⚪", ChatFormatting.GRAY, 0xFFAAAAAA),
    PHYSIQUE("spell.aylelrpgspells.element.physique", "⚔", ChatFormatting.GOLD, 0xFFB0763C),
    SON("spell.aylelrpgspells.element.son", "♪", ChatFormatting.LIGHT_PURPLE, 0xFFFF6FB5),
    MANA("spell.aylelrpgspells.element.mana", "✧", ChatFormatting.AQUA, 0xFF6BDBFF),
    NEIGE("spell.aylelrpgspells.element.neige", "❅", ChatFormatting.WHITE, 0xFFEAF4FF);

    private final String translationKey;
    private final String symbol;
    private final ChatFormatting chatColor;
    /**
     * Colour passed to the constructor as an int; getParchmentColor falls back to it for elements
     * without their own value.
     */
    private final int color;

    SpellElementType(String translationKey, String symbol, ChatFormatting chatColor, int color) {
        this.translationKey = translationKey;
        this.symbol = symbol;
        this.chatColor = chatColor;
        this.color = color;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public String getSymbol() {
        return symbol;
    }

    public ChatFormatting getChatColor() {
        return chatColor;
    }

    public int getColor() {
        return color;
    }

    /**
     * Lower-cases the constant name with Locale.ROOT, so FEU gives "feu" regardless of the default
     * locale.
     */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * LUMIERE, GIVRE, AIR, PHYSIQUE, SON, MANA and NEIGE return their own parchment colour; every
     * other element returns getColor unchanged.
     */
    public int getParchmentColor() {
        return switch (this) {
            case LUMIERE -> 0xFFC28A00;
            case GIVRE -> 0xFF1F86B0;
            case AIR -> 0xFF3D7FA8;
            case PHYSIQUE -> 0xFF8A5523;
            case SON -> 0xFFC2387F;
            case MANA -> 0xFF1A8CB5;
            case NEIGE -> 0xFF5B84B0;
            default -> getColor();
        };
    }
}
