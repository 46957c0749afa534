// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageSources, only the members this mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factory for damage sources; each level keeps one (Level.m_269111_). */
public class DamageSources {
    private final DamageSource magic = source(DamageTypes.MAGIC, null, null);
    private final DamageSource generic = source(DamageTypes.GENERIC, null, null);

    /**
     * Takes no registry access, unlike vanilla's constructor; every source is built from the fixed
     * table in DamageTypes.
     */
    public DamageSources() {
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(DamageTypes.get(key), direct, causing);
    }

    public DamageSource m_269425_() {
        return magic;
    }

    public DamageSource m_269264_() {
        return generic;
    }

    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource m_269390_(Entity thrown, @Nullable Entity thrower) {
        return source(DamageTypes.THROWN, thrown, thrower);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL, null, null);
    }

    public DamageSource starve() {
        return source(DamageTypes.STARVE, null, null);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL, null, null);
    }
}
