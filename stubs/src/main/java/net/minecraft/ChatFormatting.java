// Stand-in for Minecraft: net.minecraft.ChatFormatting, only the members this mod calls.
package net.minecraft;

import javax.annotation.Nullable;

/** Text colours (with their RGB value) and styles, each with its section-sign code. */
public enum ChatFormatting {
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null),
    ITALIC('o', null);

    private final char code;
    @Nullable private final Integer color;

    ChatFormatting(char code, @Nullable Integer color) {
        this.code = code;
        this.color = color;
    }

    /** isColor */
    public boolean m_126664_() { return color != null; }

    /** getColor: the RGB value, null for a style. */
    @Nullable public Integer m_126665_() { return color; }

    @Override public String toString() { return "\u00a7" + code; }
}
