// Stand-in for Minecraft: net.minecraft.world.level.block.SoundType, only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, "stone");

    private final float volume, pitch;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, String material) {
        this.volume = volume;
        this.pitch = pitch;
        // Only the place sound; the game's also has break, step, hit and fall.
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + material + ".place"));
    }

    public float m_56774_() { return pitch; }
    public SoundEvent m_56777_() { return placeSound; }
}
