/*
 * Draws the floe on the client, building its mesh every frame from the fixed TOP outline and the
 * entity's synced heading and glide window. m_7392_ first draws a glow pop in the untransformed
 * pose. It then pushes a pose that is raised by the rise offset, yawed to the heading, pitched and
 * rolled while gliding, and scaled. In that pose it draws the slab with drawSlab, seven rim spikes
 * and camera-facing streaks along the outline, then pops the pose. The two set helpers pack
 * positions and texture coordinates into the scratch arrays that FrostMeshes.quad reads.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.FrostMeshes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Renders the Ice Floe: an ice slab with rim spikes, turned toward the
 * floe's heading. It rises into place after spawning, leans and rolls
 * slightly while gliding, opens with a brief glow pop and carries streaks
 * along its rim.
 *
 * <p>Client-only.</p>
 */
@OnlyIn(Dist.CLIENT)
public class FrostFloeRenderer extends EntityRenderer<FrostFloeEntity> {

    /**
     * Applied after the rotations, so the outline tip at 0.95 ends up 1.2825 from the centre.
     */
    private static final float SCALE = 1.35F;
    /**
     * Full slab height; drawSlab puts half of it above the local origin and half below.
     */
    private static final float THICKNESS = 0.32F;
    private static final float FLOE_Y = 0.2F;

    /** Platform outline as (x,z) vertices; +x points along the heading. */
    private static final float[][] TOP = {
        {0.95F, 0.00F}, {0.45F, 0.42F}, {-0.20F, 0.50F}, {-0.70F, 0.36F},
        {-0.85F, 0.00F}, {-0.72F, -0.40F}, {-0.15F, -0.52F}, {0.50F, -0.40F},
    };
    /** Rim spike heights. */
    private static final float[] SPIKE_H = {0.3031F, 0.3281F, 0.3982F, 0.471F, 0.3347F, 0.3281F, 0.358F};

    public FrostFloeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(FrostFloeEntity entity) {
        return FrostMeshes.ICE_TEXTURE;
    }

    @Override
    public boolean m_5523_(FrostFloeEntity entity, Frustum camera, double x, double y, double z) {
        // Culls against the bounding box grown by 1.5 in every direction, because the slab and
        // spikes reach well past the entity's own box.
        return camera.m_113029_(entity.m_20191_().m_82400_(1.5));
    }

    @Override
    public void m_7392_(FrostFloeEntity entity, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Age in ticks including the partial tick; t is the same age divided by 20.
        float time = entity.f_19797_ + partialTicks;
        float t = time / 20.0F;

        // Rise into place over the first three ticks.
        float rise = FrostMeshes.smooth(time / 3.0F);
        // At rise 0 the slab starts 0.30 below the entity origin, and at rise 1 it sits 0.20 above
        // it.
        float y = -0.30F + 0.50F * rise;

        // Uses the fractional age, so tilt switches on and off at the exact bounds of the synced
        // window.
        boolean gliding = entity.isGliding(time);
        // Base pitch of 0.0873 rad, about 5 degrees, with a wobble of up to ±0.03 rad.
        float pitch = gliding ? 0.08726646F + Mth.m_14031_(t * 9.0F) * 0.03F : 0.0F; // rad: leading edge a few degrees up
        // Roll sways by up to ±0.06 rad at a different rate from the pitch, so the two do not move
        // in step.
        float roll = gliding ? 0.06F * Mth.m_14031_(t * 6.5F) : 0.0F;

        // Heading (1,0) gives 0 and (0,1) gives -π/2; this is the angle passed to the first
        // rotation below.
        float dirYaw = (float) Math.atan2(-entity.getDirZ(), entity.getDirX());

        Camera camera = this.f_114476_.f_114358_;
        // Spawn pop: a brief glow burst above the floe.
        float pop = FrostMeshes.pulse(t, 0.0F, 0.35F);
        // Drawn only while pulse returns a positive value for t in its 0 to 0.35 window.
        if (pop > 0.0F) {
            float pa = 0.9F * pop;
            // Drawn before the push, so it ignores heading, tilt and rise and stays 0.3 above the
            // origin.
            FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, camera.m_253121_(),
                    0, 0.3F, 0, 2.2F, 0, 0.55F * pa, 0.88F * pa, 1.0F * pa);
        }

        // The matching pop at the end of the method keeps these transforms from leaking into later
        // rendering.
        pose.m_85836_();
        // Order matters: translate, yaw, pitch, roll, then scale, so pitch and roll tilt the slab
        // around its own heading-aligned axes.
        pose.m_252880_(0, y, 0);
        pose.m_252781_(Axis.f_252436_.m_252961_(dirYaw));
        pose.m_252781_(Axis.f_252403_.m_252961_(pitch));
        pose.m_252781_(Axis.f_252529_.m_252961_(roll));
        pose.m_85841_(SCALE, SCALE, SCALE);
        PoseStack.Pose last = pose.m_85850_();

        // Slab body.
        drawSlab(FrostMeshes.ice(buffers), last, 0.85F, 0.97F, 1.0F, 0.88F, 15728880);
        // White overlay on the same faces.
        float w = 0.22F;
        // Same faces redrawn in a light layer with low colour values, brightening the slab
        // surface.
        drawSlab(FrostMeshes.light(buffers, FrostMeshes.WHITE), last, 0.55F * w, 0.88F * w, 1.0F * w, 1.0F,
                15728880);

        // Rim spikes.
        VertexConsumer ice = FrostMeshes.ice(buffers);
        VertexConsumer white = FrostMeshes.light(buffers, FrostMeshes.WHITE);
        // The index wraps over outline vertices 2 to 7 and then 0, so vertex 1 gets no spike; i
        // also picks the spike's height from SPIKE_H.
        for (int i = 0; i < 7; i++) {
            float[] a = TOP[(i + 2) % TOP.length];
            // Base at 85% of the outline vertex, pointing outward and upward: for vertex (-0.85,
            // 0) the base is (-0.7225, 0) and the direction is (-1.36, 0.5, 0).
            float bx = a[0] * 0.85F;
            float bz = a[1] * 0.85F;
            float dx = a[0] * 1.6F;
            float dy = 0.5F;
            float dz = a[1] * 1.6F;
            FrostMeshes.spike(ice, last, bx, 0, bz, 0.09F, SPIKE_H[i], dx, dy, dz,
                    5, i, 0.85F, 0.97F, 1.0F, 0.85F, 15728880);
            float s = 0.25F;
            // Same geometry arguments as the ice spike, with only the colour and alpha changed.
            FrostMeshes.spike(white, last, bx, 0, bz, 0.09F, SPIKE_H[i], dx, dy, dz,
                    5, i, 0.55F * s, 0.88F * s, 1.0F * s, 1.0F, 15728880);
        }

        // Streaks along the rim top, facing the camera in local space.
        Vector4f camLocal = new Matrix4f(last.m_252922_()).invert()
                .transform(new Vector4f(0, 0, 0, 1));
        // camLocal is the camera origin in floe-local space, found by inverting the current pose
        // matrix, so the beams face the viewer even though their coordinates are rotated and
        // scaled.
        VertexConsumer streak = FrostMeshes.light(buffers, FrostMeshes.STREAK);
        // Height 0.17 sits just above the rim top, which is at half thickness 0.16.
        float top = 0.17F;
        float sa = 0.8F;
        // One streak per outline edge, with the last vertex wrapping back to the first.
        for (int i = 0; i < TOP.length; i++) {
            float[] a = TOP[i];
            float[] b = TOP[(i + 1) % TOP.length];
            FrostMeshes.beam(streak, pose.m_85850_(), a[0], top, a[1], b[0], top, b[1],
                    camLocal.x, camLocal.y, camLocal.z, 0.04444444F,
                    0.85F * sa, 0.97F * sa, 1.0F * sa);
        }
        pose.m_85849_();
    }

    /**
     * The slab itself: a fan of top faces rising slightly toward the centre,
     * and side faces tapering to 80% of the outline at the bottom.
     */
    private static void drawSlab(VertexConsumer vc, PoseStack.Pose pose, float r, float g, float b, float alpha, int light) {
        // Rim top at +0.16 and bottom at -0.16; the centre point of the top rises a further 0.04.
        float h = THICKNESS / 2;
        // Scratch arrays for four vertices, overwritten for every quad.
        float[] xyz = new float[3 * 4];
        float[] uv = new float[2 * 4];
        for (int i = 0; i < TOP.length; i++) {
            float[] a = TOP[i];
            float[] b2 = TOP[(i + 1) % TOP.length];
            // top blade
            set(xyz, 0, 0, h + 0.04F, 0); set(uv, 0, 0.5F, 0.5F);
            set(xyz, 1, a[0], h, a[1]); set(uv, 1, a[0] + 0.5F, a[1] + 0.5F);
            set(xyz, 2, b2[0], h, b2[1]); set(uv, 2, b2[0] + 0.5F, b2[1] + 0.5F);
            set(xyz, 3, 0, h + 0.04F, 0); set(uv, 3, 0.5F, 0.5F);
            // Each top face is a triangle written as a quad by repeating the centre at slots 0 and
            // 3.
            FrostMeshes.quad(vc, pose, xyz, uv, r, g, b, alpha, light);
            // side blade, tapering inward
            set(xyz, 0, a[0], h, a[1]); set(uv, 0, 0, 0);
            set(xyz, 1, b2[0], h, b2[1]); set(uv, 1, 1, 0);
            set(xyz, 2, b2[0] * 0.8F, -h, b2[1] * 0.8F); set(uv, 2, 1, 1);
            set(xyz, 3, a[0] * 0.8F, -h, a[1] * 0.8F); set(uv, 3, 0, 1);
            // Side quad runs from the top edge down to the outline scaled by 80%, so the tip at
            // 0.95 sits at 0.76 on the bottom.
            FrostMeshes.quad(vc, pose, xyz, uv, r, g, b, alpha, light);
        }
    }

    private static void set(float[] arr, int i, float x, float y, float z) {
        // Vertex i's position occupies slots i*3 to i*3+2.
        arr[i * 3] = x; arr[i * 3 + 1] = y; arr[i * 3 + 2] = z;
    }

    private static void set(float[] arr, int i, float u, float v) {
        // Vertex i's texture coordinate occupies slots i*2 and i*2+1.
        arr[i * 2] = u; arr[i * 2 + 1] = v;
    }
}
