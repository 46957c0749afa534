// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrownTrident, only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownTrident extends net.minecraft.world.entity.projectile.AbstractArrow {
}
