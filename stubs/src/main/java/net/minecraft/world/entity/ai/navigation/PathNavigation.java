// Stand-in for Minecraft: net.minecraft.world.entity.ai.navigation.PathNavigation, only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line walking on the flat world: each tick the mob steps toward the target (or the followed
 * entity) by its movement speed times the speed modifier, facing where it goes, until within 0.5 blocks.
 */
public class PathNavigation {
    private final Mob mob;
    @Nullable
    private Vec3 target;
    @Nullable
    private Entity followed;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.followed = null;
        this.speedModifier = speed;
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        this.followed = entity;
        this.target = entity.m_20182_();
        this.speedModifier = speed;
        return true;
    }

    public void m_26573_() {
        target = null;
        followed = null;
    }

    public void m_7638_() {
        if (followed != null) {
            if (followed.m_213877_()) {
                m_26573_();
                return;
            }
            target = followed.m_20182_();
        }
        if (target == null) return;
        double dx = target.f_82479_ - mob.m_20185_();
        double dz = target.f_82481_ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.5) {
            m_26573_();
            return;
        }
        double step = Math.min(distance, mob.m_21133_(Attributes.f_22279_) * speedModifier);
        mob.move(new Vec3(dx / distance * step, 0.0, dz / distance * step));
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        mob.m_146922_(yaw);
        mob.f_20883_ = yaw;
    }
}
