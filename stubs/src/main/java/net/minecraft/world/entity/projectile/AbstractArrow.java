// Stand-in for Minecraft: net.minecraft.world.entity.projectile.AbstractArrow, only the members this mod calls.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
}
