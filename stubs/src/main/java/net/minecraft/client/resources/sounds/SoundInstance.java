// Stand-in for Minecraft (client): net.minecraft.client.resources.sounds.SoundInstance, only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** createUnseededRandom */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }
}
