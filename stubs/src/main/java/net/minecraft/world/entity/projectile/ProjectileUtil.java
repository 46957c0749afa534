// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ProjectileUtil, only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
