// Stand-in for Minecraft (client): net.minecraft.client.resources.sounds.EntityBoundSoundInstance, only the members this mod calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
}
