// Stand-in for Minecraft: net.minecraft.network.chat.Style, only the members this mod calls.
package net.minecraft.network.chat;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;

/** Colour (RGB) and bold/italic of a text; immutable. */
public class Style {
    public static final Style f_131099_ = new Style(null, false, false);

    @Nullable private final Integer color;
    private final boolean bold;
    private final boolean italic;

    private Style(@Nullable Integer color, boolean bold, boolean italic) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
    }

    /** withColor(int rgb) */
    public Style m_178520_(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic); }

    /** applyFormat */
    public Style m_131157_(ChatFormatting f) {
        if (f.m_126664_()) return new Style(f.m_126665_(), bold, italic);
        return new Style(color, bold || f == ChatFormatting.BOLD, italic || f == ChatFormatting.ITALIC);
    }
}
