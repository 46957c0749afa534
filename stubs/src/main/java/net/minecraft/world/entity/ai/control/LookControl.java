// Stand-in for Minecraft: net.minecraft.world.entity.ai.control.LookControl, only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (and pitch) toward a wanted point, a limited number of degrees per tick. */
public class LookControl {
    private final Mob mob;
    private float yMaxRotSpeed = 10.0F;
    private float xMaxRotAngle = 40.0F;
    private boolean hasWanted;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24946_(double x, double y, double z) {
        m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.hasWanted = true;
    }

    public void m_8128_() {
        // With nothing wanted this stub leaves the head where it is, whereas Minecraft's tick
        // turns the head back toward the body yaw, 10 degrees per tick.
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20188_();
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.f_20885_ = rotateTowards(mob.f_20885_, yaw, yMaxRotSpeed);
        }
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        mob.m_146926_(rotateTowards(mob.m_146909_(), pitch, xMaxRotAngle));
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = (float) Math.IEEEremainder(to - from, 360.0);
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
