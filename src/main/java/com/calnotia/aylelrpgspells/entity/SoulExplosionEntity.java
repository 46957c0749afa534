/*
 * Spawns a short-lived visual entity that doesn't collide and carries one synced float scale,
 * which the renderer reads. spawnAt runs only on the server: it clamps the scale, sets the
 * position and a random yaw, then adds the entity to the level. On the server, the tick method
 * removes it once its age passes LIFETIME_TICKS. A single GeckoLib controller starts the burst
 * animation with no transition.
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A purely visual soul-explosion burst played by a GeckoLib animation. It
 * carries a synced scale ({@link #DATA_SCALE}) and removes itself after
 * {@link #LIFETIME_TICKS}.
 */
public class SoulExplosionEntity extends Entity implements GeoEntity {

    /** Ticks before the burst removes itself. */
    public static final int LIFETIME_TICKS = 16;

    /**
     * Played once via thenPlay; the controller in registerControllers returns it every frame
     * through setAndContinue.
     */
    private static final RawAnimation BURST =
            RawAnimation.begin().thenPlay("animation.soul_explosion.burst");
    /**
     * A synced float, so a scale set on the server before the entity is added reaches the client
     * renderer.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(SoulExplosionEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Per-entity GeckoLib animation state, handed back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SoulExplosionEntity(EntityType<? extends SoulExplosionEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Spawns a burst of normal size. */
    public static void spawnAt(Level level, double x, double y, double z) {
        spawnAt(level, x, y, z, 1.0f);
    }

    /**
     * Spawns a burst scaled by {@code scale} (at least 0.1), half a block below
     * the given point and facing a random direction. Does nothing on the client.
     */
    public static void spawnAt(Level level, double x, double y, double z, float scale) {
        if (level.m_5776_()) {
            return;
        }
        SoulExplosionEntity burst = new SoulExplosionEntity(ModEntities.SOUL_EXPLOSION.get(), level);
        // A scale of 0 or below becomes 0.1; there is no upper bound.
        burst.f_19804_.m_135381_(DATA_SCALE, Math.max(0.1f, scale));
        // The renderer scales about a point 0.5 above the entity, so lowering by 0.5 here keeps
        // the requested point as the centre of scaling.
        burst.m_6034_(x, y - 0.5, z);
        burst.m_146922_(level.f_46441_.m_188501_() * 360f);
        level.m_7967_(burst);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal is checked only on the server, and the strict comparison means it happens on
        // tick 17.
        if (!this.m_9236_().m_5776_() && this.f_19797_ > LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 means the burst starts at once rather than blending in.
        controllers.add(new AnimationController<>(this, "burst", 0,
                state -> state.setAndContinue(BURST)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** The synced burst scale the renderer applies around the model. */
    public float getScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    @Override
    protected void m_8097_() {
        // The default of 1.0 is exactly the value the renderer treats as unscaled.
        this.f_19804_.m_135372_(DATA_SCALE, 1.0f);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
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
