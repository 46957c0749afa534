// Stand-in for Minecraft (client): net.minecraft.client.player.LocalPlayer, only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client's own player; its movement input is what the keys set. */
public class LocalPlayer extends AbstractClientPlayer {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
