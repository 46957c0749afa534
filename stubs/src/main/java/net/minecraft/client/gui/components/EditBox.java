// Stand-in for Minecraft (client): net.minecraft.client.gui.components.EditBox, only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field; typing appends at the end and backspace removes the last character. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private static final int MAX_LENGTH = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
        if (responder != null) responder.accept(value);
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // This needs no focus and lets the section sign through, unlike the game's EditBox, which
        // takes characters only while focused and rejects the section sign as well as control
        // characters and 127.
        if (!m_142518_() || c < ' ' || c == 127) return false;
        m_94144_(value + c);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 259 || !m_142518_() || value.isEmpty()) return false; // backspace
        m_94144_(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? -1 : -6250336);
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, -16777216);
        int ty = y + (f_93619_ - 8) / 2;
        if (!value.isEmpty()) {
            g.m_280056_(font, font.m_92834_(value, f_93618_ - 8), x + 4, ty, 14737632, true);
        } else if (hint != null && !m_93696_()) {
            g.m_280614_(font, hint, x + 4, ty, 14737632, true);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, m_6035_());
    }
}
