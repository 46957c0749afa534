// Stand-in for Minecraft: net.minecraft.util.FormattedCharSequence, only the members this mod calls.
package net.minecraft.util;

/** A line of text as Font splits it; the stand-in keeps its plain characters (the game passes them to a sink one by one). */
@FunctionalInterface
public interface FormattedCharSequence {
    /** Stand-in accessor: the plain text, for Font and GuiGraphics. */
    String text();
}
