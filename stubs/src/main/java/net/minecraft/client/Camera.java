// Stand-in for Minecraft (client): net.minecraft.client.Camera, only the members this mod calls.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** First-person camera at the focused entity's eyes. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** setup: eye position lerped by partialTick, the entity's rotation */
    public void m_90575_(Level level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        double eye = entity.m_20188_() - entity.m_20186_();
        position = new Vec3(entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick,
                entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick + eye,
                entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick);
        xRot = entity.m_146909_();
        yRot = entity.m_146908_();
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0F);
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** rotation */
    public Quaternionf m_253121_() {
        return rotation;
    }

    /** getYRot */
    public float m_90590_() {
        return yRot;
    }
}
