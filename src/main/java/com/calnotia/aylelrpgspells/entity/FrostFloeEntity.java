/*
 * Keeps a synced marker entity on a rider, found by entity id, and carries a heading and a glide
 * window in ticks for the renderer to read. create fills all five synced values and places the
 * floe at the rider. On each tick both sides move the floe to the rider's position. The client
 * side then hands off to FrostSpellClientEffects.floeTick, and the server removes the floe when
 * the rider cannot be found, is not alive, or the age passes MAX_LIFE_TICKS. Its save and load
 * hooks write and read nothing.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.FrostSpellClientEffects;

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
 * Ice floe: a short-lived synced entity that follows its rider and carries
 * the heading and glide window to the client for rendering. It is removed
 * when the rider is gone or dead, or after {@link #MAX_LIFE_TICKS}.
 */
public class FrostFloeEntity extends Entity {

    /**
     * Rider's entity id; an id that resolves to no entity makes the server remove the floe on the
     * next tick.
     */
    private static final EntityDataAccessor<Integer> DATA_RIDER =
            SynchedEntityData.m_135353_(FrostFloeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Heading as x and z components; the renderer turns them into a yaw with atan2.
     */
    private static final EntityDataAccessor<Float> DATA_DIR_X =
            SynchedEntityData.m_135353_(FrostFloeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z =
            SynchedEntityData.m_135353_(FrostFloeEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Glide window bounds, measured in the floe's own age in ticks and compared inclusively by
     * isGliding.
     */
    private static final EntityDataAccessor<Integer> DATA_GLIDE_START =
            SynchedEntityData.m_135353_(FrostFloeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GLIDE_END =
            SynchedEntityData.m_135353_(FrostFloeEntity.class, EntityDataSerializers.f_135028_);

    /** Hard cleanup ceiling so an abandoned floe never persists forever. */
    private static final int MAX_LIFE_TICKS = 100;

    public FrostFloeEntity(EntityType<? extends FrostFloeEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static FrostFloeEntity create(Level level, Entity rider, float dirX, float dirZ,
                                         int glideStart, int glideEnd) {
        // Values set here replace the defaults registered in m_8097_.
        FrostFloeEntity floe = new FrostFloeEntity(ModEntities.FROST_FLOE.get(), level);
        floe.f_19804_.m_135381_(DATA_RIDER, rider.m_19879_());
        floe.f_19804_.m_135381_(DATA_DIR_X, dirX);
        floe.f_19804_.m_135381_(DATA_DIR_Z, dirZ);
        floe.f_19804_.m_135381_(DATA_GLIDE_START, glideStart);
        floe.f_19804_.m_135381_(DATA_GLIDE_END, glideEnd);
        // Starts at the rider's position with zero rotations; the tick keeps it there.
        floe.m_7678_(rider.m_20185_(), rider.m_20186_(), rider.m_20189_(), 0, 0);
        return floe;
    }

    @Override
    protected void m_8097_() {
        // Defaults: no rider, heading +x, glide from tick 4 to tick 34.
        this.f_19804_.m_135372_(DATA_RIDER, -1);
        this.f_19804_.m_135372_(DATA_DIR_X, 1.0F);
        this.f_19804_.m_135372_(DATA_DIR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_GLIDE_START, 4);
        this.f_19804_.m_135372_(DATA_GLIDE_END, 34);
    }

    public float getDirX() { return f_19804_.m_135370_(DATA_DIR_X); }
    public float getDirZ() { return f_19804_.m_135370_(DATA_DIR_Z); }
    public int getGlideStart() { return f_19804_.m_135370_(DATA_GLIDE_START); }
    public int getGlideEnd() { return f_19804_.m_135370_(DATA_GLIDE_END); }

    /** Ends the glide window at the current tick, unless it already ended. */
    public void endGlideNow() {
        // Math.min means a late or repeated call never moves the end later: an end of 34 called at
        // age 20 becomes 20, but called at age 40 it stays 34.
        f_19804_.m_135381_(DATA_GLIDE_END, Math.min(getGlideEnd(), this.f_19797_));
    }

    /** True while the rider is actively gliding at the given age. */
    public boolean isGliding(float age) {
        // Both bounds are inclusive and the age may be fractional: with start 4 and end 34, an age
        // of 3.9 gives false and 34.0 gives true.
        return age >= getGlideStart() && age <= getGlideEnd();
    }

    @Override
    public void m_8119_() {
        // Base tick first, then the move to the rider, so the floe ends the tick at the rider's
        // current position.
        super.m_8119_();

        // Only the id is synced, so both sides look the rider up again on every tick.
        Entity rider = this.m_9236_().m_6815_(f_19804_.m_135370_(DATA_RIDER));
        if (rider != null) {
            this.m_6034_(rider.m_20185_(), rider.m_20186_(), rider.m_20189_());
        }

        if (this.m_9236_().m_5776_()) {
            // The client returns before the removal check, leaving removal to the server.
            FrostSpellClientEffects.floeTick(this);
            return;
        }
        // The age cap removes the floe after 100 ticks even while the rider is alive.
        if (rider == null || !rider.m_6084_() || this.f_19797_ > MAX_LIFE_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    public boolean m_6087_() { return false; }
    @Override
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_6097_() { return false; }
    @Override
    public boolean m_142391_() { return false; }
    @Override
    protected void m_7378_(CompoundTag tag) {}
    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
