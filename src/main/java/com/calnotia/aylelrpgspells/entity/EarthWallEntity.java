/*
 * Spawns a marker entity whose only state of its own is a synced integer lifetime. create places
 * it and stores that lifetime, m_8097_ supplies 60 for instances built through the plain
 * constructor, and m_8119_ removes the entity on the side where m_5776_ is false once f_19797_
 * passes the stored value. The boolean overrides fix its collision and interaction flags. The NBT
 * methods are empty, so a reloaded wall reverts to the default lifetime of 60.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Invisible, collidable marker for a conjured wall. It ignores gravity and
 * despawns once its synced lifetime is up.
 */
public class EarthWallEntity extends Entity {

    /**
     * Kept in synced data so both sides read the same value, though only the non-m_5776_ branch of
     * m_8119_ acts on it.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.m_135353_(EarthWallEntity.class, EntityDataSerializers.f_135028_);

    public EarthWallEntity(EntityType<? extends EarthWallEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static EarthWallEntity create(Level level, double x, double y, double z, int lifeTicks) {
        EarthWallEntity wall = new EarthWallEntity(ModEntities.EARTH_WALL.get(), level);
        wall.m_6034_(x, y, z);
        // Clamped to at least 1, so lifeTicks of 0 or -5 both become 1 and the wall is removed on
        // the first tick where f_19797_ exceeds 1.
        wall.f_19804_.m_135381_(DATA_LIFE, Math.max(1, lifeTicks));
        return wall;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LIFE, 60);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The comparison is strict: with the default of 60 the wall survives until f_19797_
        // reaches 61.
        if (!this.m_9236_().m_5776_() && this.f_19797_ > this.f_19804_.m_135370_(DATA_LIFE)) {
            this.m_146870_();
        }
    }

    /** The marker is solid so other entities collide with it. */
    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
