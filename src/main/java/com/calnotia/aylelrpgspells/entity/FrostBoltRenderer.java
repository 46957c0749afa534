/*
 * Draws the frost bolt on the client, using its current motion vector on every frame. m_7392_
 * takes the aiming axis from the motion, turns the age plus partial tick into a spin value and
 * draws the head with drawShard. It then lays streak segments backward along that same axis, using
 * the bolt-to-camera vector so that each streak faces the viewer. drawShard is static and needs no
 * entity, only a pose, buffers, a billboard rotation, a position and a direction.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.FrostMeshes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Renders the Frost Bolt: a crystal shard oriented along its motion, trailed
 * by a chain of camera-facing streak segments 0.4 blocks long, each thinner
 * and dimmer than the one before. Client-only.
 */
@OnlyIn(Dist.CLIENT)
public class FrostBoltRenderer extends EntityRenderer<FrostBoltProjectile> {

    /**
     * Scale passed to drawShard: it makes the shard 0.975 long with a 0.169 radius, and the glow
     * 1.43 across.
     */
    private static final float SCALE = 1.3F;

    public FrostBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(FrostBoltProjectile entity) {
        return FrostMeshes.ICE_TEXTURE;
    }

    @Override
    public boolean m_5523_(FrostBoltProjectile entity, Frustum camera, double x, double y, double z) {
        // Culls against the bounding box grown by 1.5 in every direction, so the glow and trail
        // still draw while the box itself is just off-screen.
        return camera.m_113029_(entity.m_20191_().m_82400_(1.5));
    }

    @Override
    public void m_7392_(FrostBoltProjectile entity, float entityYaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // The motion is used without normalising, so a faster bolt gets a longer trail.
        Vec3 deltaV = entity.m_20184_();
        float ox = (float) deltaV.f_82479_;
        float oy = (float) deltaV.f_82480_;
        float oz = (float) deltaV.f_82481_;
        if (ox * ox + oy * oy + oz * oz < 1.0E-6F) {
            // Zero motion must not decide the aiming axis: use a default direction.
            ox = 1.0F;
            oy = 0.05F;
            oz = 0.0F;
        }
        // Age in ticks plus the partial tick, so spin and trail growth change smoothly between
        // ticks.
        float time = entity.f_19797_ + partialTicks;
        // Spin grows by 0.7 per tick, for example 28 at age 40.
        float spin = time / 20.0F * 14.0F;
        // Half the entity height, so the head and trail sit at the middle of the box rather than
        // at its base.
        float centerY = entity.m_20206_() * 0.5F;

        Camera camera = this.f_114476_.f_114358_;
        Vec3 eye = camera.m_90583_();
        // Position interpolated between the previous and current tick for this frame.
        double cx = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTicks;
        double cy = entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTicks;
        double cz = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTicks;
        // Vector from the bolt to the camera eye, which FrostMeshes.beam uses to turn each streak
        // toward the viewer.
        float tx = (float) (eye.f_82479_ - cx);
        float ty = (float) (eye.f_82480_ - cy);
        float tz = (float) (eye.f_82481_ - cz);

        // Head shard at the entity's centre height.
        drawShard(pose, buffers, camera.m_253121_(), 0, centerY, 0,
                ox, oy, oz, SCALE, spin, 1.0F);

        // Trail chain: camera-facing streak segments behind the head, fading
        // and thinning with distance; segments appear as the bolt ages.
        PoseStack.Pose last = pose.m_85850_();
        // One streak buffer shared by all sixteen beams.
        VertexConsumer streak = FrostMeshes.light(buffers, FrostMeshes.STREAK);
        final int nodes = 8;
        final float spacing = 0.4F; // blocks per trail segment
        for (int i = 0; i < nodes; i++) {
            float s0 = i * spacing;
            float s1 = (i + 1) * spacing;
            // Segments appear as the bolt ages: segment i shows once time reaches (i+1)*0.4, so
            // all 8 are visible from 3.2 ticks on.
            if (s1 > time) break;
            // degrade falls from 1 at i=0 to 0.125 at i=7 and scales both width and colour.
            float degrade = 1.0F - i / (float) nodes;
            // Each point steps backward along the unnormalised motion by s, so at a speed of 1.5
            // per tick one segment spans 0.6 blocks.
            float sx = -ox * s0, sy = centerY - oy * s0, sz = -oz * s0;
            float ex = -ox * s1, ey = centerY - oy * s1, ez = -oz * s1;
            float rim = 0.8F * degrade;
            float core = 0.9F * degrade;
            // Wider outer beam, 0.32 wide at the head, with a narrower and brighter core beam
            // drawn over the same span next.
            FrostMeshes.beam(streak, last, sx, sy, sz, ex, ey, ez, tx, ty, tz,
                    0.32F * degrade, 0.55F * rim, 0.88F * rim, 1.0F * rim);
            FrostMeshes.beam(streak, last, sx, sy, sz, ex, ey, ez, tx, ty, tz,
                    0.10F * degrade, 0.85F * core, 0.97F * core, 1.0F * core);
        }
    }

    /**
     * A crystal shard oriented along {@code (dx,dy,dz)} at {@code (cx,cy,cz)},
     * plus a camera-facing glow and a small emissive core.
     */
    public static void drawShard(PoseStack pose, MultiBufferSource buffers, Quaternionf billboard,
                                 float cx, float cy, float cz, float dx, float dy, float dz,
                                 float scale, float spin, float brightness) {
        // Length and radius scale together, so the shard keeps the same proportions at any scale.
        float length = 0.75F * scale;
        float radius = 0.13F * scale;

        PoseStack.Pose last = pose.m_85850_();
        // Body.
        FrostMeshes.crystal(FrostMeshes.ice(buffers), last, cx, cy, cz, dx, dy, dz,
                length, radius, 6, spin, 0.85F, 0.97F, 1.0F, 0.9F * brightness, 15728880);
        // Inner white cracks + core.
        float w = 0.28F * brightness;
        // Same crystal as the body, drawn in a light layer with dimmed colour over the ice.
        FrostMeshes.crystal(FrostMeshes.light(buffers, FrostMeshes.WHITE), last, cx, cy, cz,
                dx, dy, dz, length, radius, 6, spin, 0.55F * w, 0.88F * w, 1.0F * w, 1.0F, 15728880);
        float bright = 0.6F * brightness;
        // Smaller inner crystal at 70% of the length and 45% of the radius, with 4 sides, spinning
        // opposite to the body.
        FrostMeshes.crystal(FrostMeshes.light(buffers, FrostMeshes.WHITE), last, cx, cy, cz,
                dx, dy, dz, length * 0.7F, radius * 0.45F, 4, -spin, 0.85F * bright, 0.97F * bright,
                1.0F * bright, 1.0F, 15728880);

        // Blue glow plus a small white core offset along the shard's axis.
        float g = 0.55F * brightness;
        // Glow billboard centred on the shard, 1.1 times the scale across.
        FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.GLOW), pose, billboard,
                cx, cy, cz, 1.1F * scale, 0, 0.55F * g, 0.88F * g, 1.0F * g);
        // Requires a non-zero direction; m_7392_ makes sure of this by replacing near-zero motion
        // with its fallback axis.
        float dirLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Dividing by the direction length puts the core 0.3 of the shard length ahead of centre
        // at any speed; at scale 1.3 that is 0.2925.
        float k = length * 0.3F / dirLen;
        float eye = 0.9F * brightness;
        FrostMeshes.billboard(FrostMeshes.light(buffers, FrostMeshes.CORE), pose, billboard,
                cx + dx * k, cy + dy * k, cz + dz * k, 0.35F * scale, 0,
                0.85F * eye, 0.97F * eye, 1.0F * eye);
    }
}
