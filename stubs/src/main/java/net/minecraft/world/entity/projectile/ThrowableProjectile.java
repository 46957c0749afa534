// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrowableProjectile, only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableProjectile extends net.minecraft.world.entity.projectile.Projectile {
}
