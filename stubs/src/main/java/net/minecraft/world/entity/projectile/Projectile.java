// Stand-in for Minecraft: net.minecraft.world.entity.projectile.Projectile, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** Owner bookkeeping, shooting and hit dispatch shared by the flying projectiles. */
public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(@Nullable Entity owner) {
        this.ownerUUID = owner == null ? null : owner.m_20148_();
        this.cachedOwner = owner;
    }

    @Nullable
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) {
            return cachedOwner;
        }
        if (ownerUUID != null && m_9236_() instanceof ServerLevel server) {
            cachedOwner = server.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    /** The spawn packet carries the owner's id as its data. */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        Entity owner = m_19749_();
        return new ClientboundAddEntityPacket(this, owner == null ? 0 : owner.m_19879_());
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        Entity owner = m_9236_().m_6815_(packet.data);
        if (owner != null) m_5602_(owner);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only the owner is saved; Minecraft's projectile also writes LeftOwner and HasBeenShot
        // flags here.
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            cachedOwner = null;
        }
    }

    /** Sets motion along (x,y,z) at the given speed, with a gaussian spread, and faces it. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_().m_82520_(
                f_19796_.m_188583_() * 0.0075 * inaccuracy,
                f_19796_.m_188583_() * 0.0075 * inaccuracy,
                f_19796_.m_188583_() * 0.0075 * inaccuracy).m_82490_(velocity);
        m_20256_(dir);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(dir.f_82479_, dir.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(dir.f_82480_, horizontal)));
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
    }

    /** Shoots along the given rotation and adds the shooter's own motion (vertical only if airborne). */
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double x = -Math.sin(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        double y = -Math.sin(Math.toRadians(xRot + roll));
        double z = Math.cos(Math.toRadians(yRot)) * Math.cos(Math.toRadians(xRot));
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 motion = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(motion.f_82479_, shooter.m_20096_() ? 0.0 : motion.f_82480_, motion.f_82481_));
    }

    /** Finds what the next step hits (ground or an entity box); a hit not cancelled by ProjectileImpactEvent goes to m_6532_. */
    protected void detectHit() {
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            m_6532_(hit);
        }
    }

    /** Turns the facing a fifth of the way toward the motion each tick. */
    protected void m_37283_() {
        Vec3 v = m_20184_();
        double horizontal = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        m_146926_(lerpRotation(f_19860_, (float) Math.toDegrees(Math.atan2(v.f_82480_, horizontal))));
        m_146922_(lerpRotation(f_19859_, (float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_))));
    }

    private static float lerpRotation(float from, float to) {
        while (to - from < -180.0F) {
            from -= 360.0F;
        }
        while (to - from >= 180.0F) {
            from += 360.0F;
        }
        return from + 0.2F * (to - from);
    }

    protected void m_6532_(HitResult result) {
        if (result.m_6662_() == HitResult.Type.ENTITY) {
            m_5790_((EntityHitResult) result);
        } else if (result.m_6662_() == HitResult.Type.BLOCK) {
            m_8060_((BlockHitResult) result);
        }
    }

    protected void m_5790_(EntityHitResult result) {
    }

    /**
     * Does nothing here; in Minecraft the struck block's state receives onProjectileHit, so
     * targets, bells and similar blocks react.
     */
    protected void m_8060_(BlockHitResult result) {
    }

    protected boolean m_5603_(Entity target) {
        // There is no left-owner check, so a projectile can hit its own shooter at launch;
        // Minecraft ignores the owner until the projectile has cleared it.
        return !target.m_5833_() && target.m_6084_() && target.m_6087_();
    }
}
