// Stand-in for Minecraft (client): net.minecraft.client.KeyMapping, only the members this mod calls.
package net.minecraft.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

/** A named key binding with a held flag and a queue of clicks; the host presses it by name. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Every mapping created, by name. */
    public static final Map<String, KeyMapping> BY_NAME = Collections.unmodifiableMap(ALL);

    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    /** Host: the bound key code. */
    public int keyCode() {
        return key.m_84873_();
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        isDown = down;
    }

    /** Host: one click queued, as a key press does. */
    public void click() {
        clickCount++;
    }

    @Override
    public String toString() {
        return name + " [" + key + ", " + category + "]";
    }
}
