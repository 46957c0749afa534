// Stand-in for Minecraft: net.minecraft.world.entity.projectile.AbstractHurtingProjectile, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A gravity-free projectile pushed each tick by its power vector (fireball kind). */
public abstract class AbstractHurtingProjectile extends Projectile {
    public double f_36813_;
    public double f_36814_;
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Keeps flying after its owner is removed; Minecraft's projectile of this kind discards
        // itself on the server once its owner is gone.
        detectHit();
        Vec3 v = m_20184_();
        double x = m_20185_() + v.f_82479_;
        double y = m_20186_() + v.f_82480_;
        double z = m_20189_() + v.f_82481_;
        m_37283_();
        m_20256_(v.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(m_20069_() ? 0.8 : 0.95));
        m_6034_(x, y, z);
    }

    @Override
    protected boolean m_5603_(Entity target) {
        return super.m_5603_(target) && !target.f_19794_;
    }
}
