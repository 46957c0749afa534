// Stand-in for Minecraft (client): net.minecraft.client.renderer.culling.Frustum, only the members this mod calls.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

/** View frustum from the camera pose and projection, tested against boxes relative to the camera. */
public class Frustum {
    private final FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    /** isVisible */
    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
