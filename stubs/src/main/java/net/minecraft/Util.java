// Stand-in for Minecraft: net.minecraft.Util, only the members this mod calls.
package net.minecraft;

public class Util {
    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    public static long getMillis() { return m_137550_(); }
}
