// Stand-in for Minecraft: net.minecraft.locale.Language, only the members this mod calls.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

/** The loaded translations: none are loaded here, so every key is unknown. */
public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> entries = new HashMap<>();

    /** getInstance */
    public static Language m_128107_() { return INSTANCE; }

    /** has */
    public boolean m_6722_(String key) { return entries.containsKey(key); }
}
