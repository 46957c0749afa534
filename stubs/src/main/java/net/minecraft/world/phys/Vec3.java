// Stand-in for Minecraft: net.minecraft.world.phys.Vec3, only the members this mod calls.
package net.minecraft.world.phys;

public class Vec3 {
}
