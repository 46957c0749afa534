// Stand-in for Minecraft: net.minecraft.sounds.SoundEvent, only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvent {
}
