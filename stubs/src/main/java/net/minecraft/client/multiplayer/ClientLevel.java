// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.ClientLevel, only the members this mod calls.
package net.minecraft.client.multiplayer;

/** The client's copy of the world; its entities live in Level's list. */
public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel() {
        super(true);
    }
}
