// Stand-in for Minecraft (client): net.minecraft.client.sounds.SoundManager, only the members this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** No audio: play and stop only count calls. */
public class SoundManager {
    public int played;
    public int stopped;

    /** play */
    public void m_120367_(SoundInstance sound) {
        played++;
    }

    /** stop(SoundInstance) */
    public void m_120399_(SoundInstance sound) {
        stopped++;
    }

    /** stop(ResourceLocation, SoundSource) */
    public void m_120386_(ResourceLocation id, SoundSource source) {
        stopped++;
    }
}
