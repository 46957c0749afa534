// Stand-in for Minecraft (client): net.minecraft.client.resources.sounds.SoundInstance, only the members this mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
