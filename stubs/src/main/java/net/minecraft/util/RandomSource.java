// Stand-in for Minecraft: net.minecraft.util.RandomSource, only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

/** Random numbers, backed by java.util.Random. */
public interface RandomSource {
    Random random();

    /** create */
    static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return () -> r;
    }

    /** nextBoolean */
    default boolean m_188499_() { return random().nextBoolean(); }
    /** nextDouble */
    default double m_188500_() { return random().nextDouble(); }
    /** nextFloat */
    default float m_188501_() { return random().nextFloat(); }
    /** nextInt(bound) */
    default int m_188503_(int bound) { return random().nextInt(bound); }
    /** nextInt */
    default int m_188502_() { return random().nextInt(); }
    /** nextLong */
    default long m_188505_() { return random().nextLong(); }
    /** nextGaussian */
    default double m_188583_() { return random().nextGaussian(); }
}
