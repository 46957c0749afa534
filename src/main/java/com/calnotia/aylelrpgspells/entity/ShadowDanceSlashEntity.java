/*
 * Places a short-lived, purely visual slash on a struck mob and carries its look to clients. The
 * server-side spawn helpers derive angle, height above the feet, size and style from the target
 * and store them in synced data. They then add the entity at the target's position raised by that
 * height. The renderer reads these values back through the getters, and the entity's only own
 * behaviour is discarding itself on the server when its lifetime ends.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A short-lived slash placed on a struck mob. Purely visual: it never deals damage and is
 * discarded after {@link #LIFETIME_TICKS}.
 */
public class ShadowDanceSlashEntity extends Entity {

    /** Ticks the slash stays on screen; the renderer fades it out over this span. */
    public static final int LIFETIME_TICKS = 8;

    /**
     * These values are synced so client renderers see what the server set. All four get defaults
     * in m_8097_, which must register them before the spawn helpers can set them.
     */
    private static final EntityDataAccessor<Float> DATA_ANGLE =
            SynchedEntityData.m_135353_(ShadowDanceSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FEET =
            SynchedEntityData.m_135353_(ShadowDanceSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.m_135353_(ShadowDanceSlashEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Byte> DATA_STYLE =
            SynchedEntityData.m_135353_(ShadowDanceSlashEntity.class, EntityDataSerializers.f_135027_);

    /** Styles: the shadow slash with its floor puddle, or the thief's slash. */
    public static final byte STYLE_SHADOW = 0;
    public static final byte STYLE_THIEF = 1;

    /** Diagonal slash planes, in radians (rotation about the slash's own forward axis). */
    private static final float[] ANGLES = {
            0.65f, -0.55f, 0.15f, -0.85f, 0.95f
    };

    public ShadowDanceSlashEntity(EntityType<? extends ShadowDanceSlashEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Spawns the slash for landed hit number {@code hitIndex} on {@code target}. */
    public static void spawn(ServerLevel level, LivingEntity target, int hitIndex) {
        ShadowDanceSlashEntity e = new ShadowDanceSlashEntity(ModEntities.SHADOW_DANCE_SLASH.get(), level);
        // The slash centre sits at 55% of the target's height, for example 0.99 blocks up on a
        // 1.8-tall target. The value is also stored so the renderer can find the floor again.
        float feet = target.m_20206_() * 0.55f;
        // floorMod keeps the index in range for any hit number, including negatives: hit 7 uses
        // entry 2 (0.15) and hit -1 uses entry 4 (0.95).
        e.f_19804_.m_135381_(DATA_ANGLE, ANGLES[Math.floorMod(hitIndex, ANGLES.length)]);
        e.f_19804_.m_135381_(DATA_FEET, feet);
        // Scales with the target's height, clamped.
        e.f_19804_.m_135381_(DATA_SIZE, Math.max(0.9f, Math.min(3f, target.m_20206_() * 0.62f)));
        // No style is set, so this slash keeps the STYLE_SHADOW default from m_8097_.
        e.m_6034_(target.m_20185_(), target.m_20186_() + feet, target.m_20189_());
        level.m_7967_(e);
    }

    /**
     * Spawns a thief-style slash on {@code target} at a random preset angle, jittered slightly
     * so repeated slashes don't look identical.
     */
    public static void spawnThief(ServerLevel level, LivingEntity target) {
        // Both random draws use the target's random source. The jitter is the random value minus
        // 0.5, times 0.4, so a value in 0..1 shifts the preset by at most 0.2 radians either way.
        spawnThief(level, target, ANGLES[target.m_217043_().m_188503_(ANGLES.length)]
                + (target.m_217043_().m_188501_() - 0.5f) * 0.4f);
    }

    /** Like {@link #spawnThief(ServerLevel, LivingEntity)} but with the given slash angle in radians. */
    public static void spawnThief(ServerLevel level, LivingEntity target, float angle) {
        ShadowDanceSlashEntity e = new ShadowDanceSlashEntity(ModEntities.SHADOW_DANCE_SLASH.get(), level);
        float feet = target.m_20206_() * 0.55f;
        e.f_19804_.m_135381_(DATA_ANGLE, angle);
        e.f_19804_.m_135381_(DATA_FEET, feet);
        // Thief slashes use a smaller factor and a tighter clamp than spawn: a 1.8-tall target
        // gives 0.99, within 0.8 to 2.6.
        e.f_19804_.m_135381_(DATA_SIZE, Math.max(0.8f, Math.min(2.6f, target.m_20206_() * 0.55f)));
        e.f_19804_.m_135381_(DATA_STYLE, STYLE_THIEF);
        e.m_6034_(target.m_20185_(), target.m_20186_() + feet, target.m_20189_());
        level.m_7967_(e);
    }

    /** The slash style — {@link #STYLE_SHADOW} or {@link #STYLE_THIEF}. */
    public byte getStyle() { return f_19804_.m_135370_(DATA_STYLE); }

    /** Slash-plane angle in radians (roll about the slash's own axis). */
    public float getAngle() { return f_19804_.m_135370_(DATA_ANGLE); }

    /** Height of the slash centre above the target's feet. */
    public float getFeet() { return f_19804_.m_135370_(DATA_FEET); }

    /** Slash half-size, in blocks. */
    public float getSize() { return f_19804_.m_135370_(DATA_SIZE); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server discards, once the tick count passes LIFETIME_TICKS (on the ninth tick).
        // The client does not remove it itself.
        if (!m_9236_().m_5776_() && f_19797_ > LIFETIME_TICKS) m_146870_();
    }

    @Override
    protected void m_8097_() {
        // The defaults describe an unrotated shadow-style slash one block up with size 1.2. Both
        // spawn helpers overwrite angle, height and size.
        f_19804_.m_135372_(DATA_ANGLE, 0f);
        f_19804_.m_135372_(DATA_FEET, 1f);
        f_19804_.m_135372_(DATA_SIZE, 1.2f);
        f_19804_.m_135372_(DATA_STYLE, STYLE_SHADOW);
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Nothing is read or written here, so angle, height, size and style are never stored in the
     * tag.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
