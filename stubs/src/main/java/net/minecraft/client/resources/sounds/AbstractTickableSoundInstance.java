// Stand-in for Minecraft (client): net.minecraft.client.resources.sounds.AbstractTickableSoundInstance, only the members this mod calls.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
}
