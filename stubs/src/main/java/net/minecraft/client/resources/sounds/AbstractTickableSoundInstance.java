// Stand-in for Minecraft (client): net.minecraft.client.resources.sounds.AbstractTickableSoundInstance, only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound updated each tick until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    /** tick */
    public abstract void m_7788_();

    /** stop */
    protected final void m_119609_() {
        stopped = true;
        f_119578_ = false;
    }
}
