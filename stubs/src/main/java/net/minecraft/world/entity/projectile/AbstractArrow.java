// Stand-in for Minecraft: net.minecraft.world.entity.projectile.AbstractArrow, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: falls with 0.05 gravity, sticks where it hits the ground, stops at the first entity. */
public abstract class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (inGround) {
            return;
        }
        detectHit();
        if (inGround || m_213877_()) {
            return;
        }
        Vec3 v = m_20184_();
        double x = m_20185_() + v.f_82479_;
        double y = m_20186_() + v.f_82480_;
        double z = m_20189_() + v.f_82481_;
        m_37283_();
        m_20256_(v.m_82490_(m_20069_() ? 0.6 : 0.99));
        if (!m_20068_()) {
            Vec3 w = m_20184_();
            m_20334_(w.f_82479_, w.f_82480_ - 0.05, w.f_82481_);
        }
        m_6034_(x, y, z);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        m_146884_(result.m_82450_());
        m_20256_(Vec3.f_82478_);
        inGround = true;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        // Removes the arrow on any entity hit without hurting the target; Minecraft's arrow
        // damages the entity first and bounces off if the damage fails.
        m_146870_();
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
