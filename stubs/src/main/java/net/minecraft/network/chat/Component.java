// Stand-in for Minecraft: net.minecraft.network.chat.Component, only the members this mod calls.
package net.minecraft.network.chat;

/** A chat text: literal or translatable, with a style and appended parts. */
public interface Component {
    /** The plain text; a translatable part gives its key, then its arguments in brackets (no language file is loaded). */
    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    static MutableComponent translatable(String key) { return m_237115_(key); }
}
