// Stand-in for Minecraft: net.minecraft.world.entity.player.Abilities, only the members this mod calls.
package net.minecraft.world.entity.player;

/** What a player may do; creative mode sets instabuild and invulnerable. */
public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35937_;
}
