// Stand-in for Minecraft (client): net.minecraft.client.player.Input, only the members this mod calls.
package net.minecraft.client.player;

/** Movement input of one tick. */
public class Input {
    /** forwardImpulse */
    public float f_108567_;
}
