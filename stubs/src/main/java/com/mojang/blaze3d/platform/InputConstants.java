// Stand-in for Minecraft (client): com.mojang.blaze3d.platform.InputConstants, only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    /** UNKNOWN */
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            // Only -1 gets a word name here; the game registers named keys up front, so key 65 is
            // key.keyboard.a there but key.keyboard.65 here.
            return keys.computeIfAbsent(value, v -> new Key(v == -1 ? prefix + ".unknown" : prefix + "." + v, this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
