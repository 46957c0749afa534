// Stand-in for Minecraft: net.minecraft.sounds.SoundEvents, only the members this mod calls.
package net.minecraft.sounds;

public class SoundEvents {
}
