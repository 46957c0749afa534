// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrowableProjectile, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Flies by its motion with 0.99 drag and m_7139_ gravity, checking hits along each step. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Every hit goes to m_6532_; unlike Minecraft, a nether portal or end gateway in the path
        // counts as an ordinary block hit.
        detectHit();
        Vec3 v = m_20184_();
        double x = m_20185_() + v.f_82479_;
        double y = m_20186_() + v.f_82480_;
        double z = m_20189_() + v.f_82481_;
        m_37283_();
        m_20256_(v.m_82490_(m_20069_() ? 0.8 : 0.99));
        if (!m_20068_()) {
            Vec3 w = m_20184_();
            m_20334_(w.f_82479_, w.f_82480_ - m_7139_(), w.f_82481_);
        }
        m_6034_(x, y, z);
    }

    protected float m_7139_() {
        return 0.03F;
    }
}
