// Stand-in for Minecraft (client): net.minecraft.client.gui.Font, only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A monospaced font: every character is CHAR_WIDTH pixels wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(String text) {
        return m_92895_(text);
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** plainSubstrByWidth: the longest prefix that fits in maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int n = text.codePointCount(0, text.length());
        return n <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** split: word wrap to maxWidth; explicit line breaks are kept and over-long words are cut */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > max) {
                    if (line.length() > 0) {
                        lines.add(seq(line.toString()));
                        line.setLength(0);
                    }
                    lines.add(seq(word.substring(0, max)));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(seq(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(seq(line.toString()));
        }
        return lines;
    }

    private static FormattedCharSequence seq(String text) {
        return () -> text;
    }
}
