/*
 * Draws the wave as a mesh rebuilt every frame from the entity's timeline: getFrontAt and
 * getHeightAt at the interpolated age give the front radius and height, and curl and fade come
 * from the same age and the travel length. A fixed cross-section profile is swept across ARC_SEGS
 * + 1 angles into static scratch arrays. One grid holds the body and lip, the other the face under
 * the lip, and grid emits textured quads from them. The arrays are shared by all renders and fully
 * rewritten before use, so render must fill them before calling grid.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.FrostMeshes;
import com.calnotia.aylelrpgspells.client.WaterMageSpellClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Tsunami wave mesh: a curling body swept along the arc, plus the face under
 * the lip. The lip curls over while the wave forms and unrolls after the
 * travel ends.
 */
@OnlyIn(Dist.CLIENT)
public class TsunamiWaveRenderer extends EntityRenderer<TsunamiWaveEntity> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells",
                    "textures/effect/water_surface.png");

    // Cross-section of the wave body, from the back slope to the lip:
    // radial offset from the front (PD) and relative height (PH) per row.
    private static final float[] PD = {-2.6F, -1.9F, -1.2F, -0.55F, 0.0F, 0.5F, 0.95F, 1.25F, 1.32F, 1.12F};
    private static final float[] PH = {0F, 0.18F, 0.45F, 0.75F, 0.94F, 1.0F, 0.95F, 0.82F, 0.66F, 0.52F};
    /** Rows from this index on form the curling lip. */
    private static final int CURL_FROM = 6;

    /**
     * Face profile under the lip, in the same units as PD and PH; F adds one more row that is
     * pinned to the lip's last point.
     */
    private static final float[] FD = {2.0F, 1.65F, 1.35F, 1.18F};
    private static final float[] FH = {0F, 0.14F, 0.3F, 0.44F};

    /**
     * Angular steps across the arc; each grid has ARC_SEGS + 1 columns.
     */
    private static final int ARC_SEGS = 36;
    private static final int M = PD.length;
    private static final int F = FD.length + 1;
    /**
     * Scratch vertex grids indexed i * rows + j, for arc column i and profile row j: 37 × 10 = 370
     * body points and 37 × 5 = 185 face points.
     */
    private static final float[] GX = new float[(ARC_SEGS + 1) * M];
    private static final float[] GY = new float[GX.length];
    private static final float[] GZ = new float[GX.length];
    private static final float[] HX = new float[(ARC_SEGS + 1) * F];
    private static final float[] HY = new float[HX.length];
    private static final float[] HZ = new float[HX.length];
    /** Current cross-section after the curl is applied. */
    private static final float[] CD = new float[M];
    private static final float[] CH = new float[M];

    public TsunamiWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(TsunamiWaveEntity entity, Frustum camera,
                           double camX, double camY, double camZ) {
        // Culls against the entity's full-range box, so a wave whose origin is off screen still
        // draws while its crest is visible.
        return camera.m_113029_(entity.m_6921_());
    }

    private static void point(float a, float d, float h, float front, float height,
                              float taper, float[] xs, float[] ys, float[] zs, int k) {
        // Cross-section scale follows the wave height, never below 0.6.
        float s = Math.max(0.6F, height / 4F);
        // Radii inside 0.4 are compressed so the mesh never folds through the origin.
        float rr = front + d * s;
        // Front 1.5 with offset -2.6 and scale 1.5 gives -2.4, which is compressed to 0.4 - 2.8 ×
        // 0.15 = -0.02 and then floored to 0.25 below. The back-slope rows therefore bunch near
        // the origin instead of crossing it.
        if (rr < 0.4F) {
            rr = 0.4F + (rr - 0.4F) * 0.15F;
        }
        rr = Math.max(0.25F, rr);
        // Angle 0 points along +Z, and heights are scaled by the wave height and the arc-end
        // taper.
        xs[k] = Mth.m_14031_(a) * rr;
        ys[k] = h * height * taper;
        zs[k] = Mth.m_14089_(a) * rr;
    }

    @Override
    public void m_7392_(TsunamiWaveEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The partial tick makes front and height move smoothly between server ticks.
        float age = entity.f_19797_ + partialTick;
        float front = (float) entity.getFrontAt(age);
        float height = (float) entity.getHeightAt(age);
        // Nothing is drawn at the very start of forming or once the collapse height has dropped
        // close to 0.
        if (height < 0.05F) {
            return;
        }
        float time = age / 20F;
        float arc = entity.getArcRadians();

        // Curl rises while the wave forms and unrolls once the travel ends;
        // the mesh fades out during the collapse.
        int travelEnd = TsunamiWaveEntity.FORM_TICKS + entity.getTravelTicks();
        // The first factor's argument runs from 0 at age 4 to 1 at age 18, and the second's from 0
        // at travelEnd to 1 six ticks later.
        float curl = FrostMeshes.smooth((age - 4F) / 14F)
                * (1.0F - FrostMeshes.smooth((age - travelEnd) / 6F));
        // The fade argument starts 4 ticks after travelEnd and spans 8 ticks.
        float fade = 1.0F - FrostMeshes.smooth((age - travelEnd - 4F) / 8F);

        // Lip rows blend from a straight extension of the last body row into the curl.
        for (int j = 0; j < M; j++) {
            if (j >= CURL_FROM) {
                // With curl 0, rows 6 to 9 continue straight out from row 5 in steps of 0.15 in
                // distance and 0.03 in height. Row 6 gets 0.65, with its height capped at 1, so
                // the uncurled lip is a flat extension.
                final float d0 = PD[CURL_FROM - 1] + 0.15F * (j - CURL_FROM + 1);
                final float h0 = Math.min(1F, PH[CURL_FROM - 1] + 0.03F * (j - CURL_FROM + 1));
                CD[j] = Mth.m_14179_(curl, d0, PD[j]);
                CH[j] = Mth.m_14179_(curl, h0, PH[j]);
            } else {
                CD[j] = PD[j];
                CH[j] = PH[j];
            }
        }

        for (int i = 0; i <= ARC_SEGS; i++) {
            float a = -arc / 2F + arc * i / ARC_SEGS;
            // e runs from 0 at the centre to 1 at the ends, so the taper goes from 1 down to 0.15
            // and thins the arc tips.
            float e = Math.abs(a) / Math.max(0.001F, arc / 2F);
            float taper = 1F - e * e * e * 0.85F;
            // Wobble amplitude is 0.12, with a phase that shifts by column and by time, so ripples
            // run along the arc.
            float wob = 0.12F * Mth.m_14031_(i * 0.8F + time * 6.0F);
            for (int j = 0; j < M; j++) {
                // The wobble grows toward the lip.
                point(a, CD[j] + wob * j / M, CH[j], front, height, taper, GX, GY, GZ, i * M + j);
            }
            for (int j = 0; j < F; j++) {
                float d = j < FD.length ? FD[j] : CD[M - 1] + wob * (M - 1) / M;
                // Face under the lip rises with the curl; its last row meets the lip's edge.
                float h = j < FD.length ? FH[j] * (0.4F + 0.6F * curl) : CH[M - 1];
                point(a, d, h, front, height, taper, HX, HY, HZ, i * F + j);
            }
        }

        poseStack.m_85836_();
        // Arc fan follows the entity's yaw (grid is built forward along +Z).
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        PoseStack.Pose p = poseStack.m_85850_();

        // BODY rows 0-5 and the face under the lip: plain water.
        VertexConsumer water = WaterMageSpellClientEffects.waterBuffer(buffers, false);
        // Body quads cover rows 0 to 5 and lip quads cover rows 5 to 9; both include row 5, so the
        // two buffers meet without a gap.
        grid(p, water, GX, GY, GZ, M, 0, 5, time * 0.2F, -time * 1.6F,
                1.4F / M, 0.95F * fade, packedLight);
        // Face opacity also scales with curl, from 0.3 of full when the lip is uncurled.
        grid(p, water, HX, HY, HZ, F, 0, F - 1, -time * 0.2F, time * 1.2F,
                0.2F, 0.9F * fade * (0.3F + 0.7F * curl), packedLight);

        // LIP rows 5 onward: foaming water.
        VertexConsumer foamy = WaterMageSpellClientEffects.waterBuffer(buffers, true);
        grid(p, foamy, GX, GY, GZ, M, 5, M - 1, time * 0.2F, -time * 1.6F,
                1.4F / M, 0.95F * fade, packedLight);
        // The pose is popped before the base render so the yaw rotation applies only to this mesh.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    private static void grid(PoseStack.Pose p, VertexConsumer vc, float[] xs, float[] ys,
                             float[] zs, int rows, int j0, int j1, float uScroll, float vScroll,
                             float vScale, float alpha, int light) {
        // Once the fade reaches 0, nothing is emitted.
        if (alpha <= 0.0F) {
            return;
        }
        Matrix4f m = p.m_252922_();
        Matrix3f n = p.m_252943_();
        for (int i = 0; i < ARC_SEGS; i++) {
            // U wraps the texture 2.5 times across the arc, offset by the scroll, and V steps by
            // vScale per row.
            float u0 = i / (float) ARC_SEGS * 2.5F + uScroll;
            float u1 = (i + 1) / (float) ARC_SEGS * 2.5F + uScroll;
            for (int j = j0; j < j1; j++) {
                // Quad corners: a and b are the same row in neighbouring columns, and d and c are
                // the next row.
                int a = i * rows + j;
                int b = (i + 1) * rows + j;
                int c = (i + 1) * rows + j + 1;
                int d = i * rows + j + 1;
                float v0 = j * vScale + vScroll;
                float v1 = (j + 1) * vScale + vScroll;
                float ex = xs[b] - xs[a];
                float ey = ys[b] - ys[a];
                float ez = zs[b] - zs[a];
                float fx = xs[d] - xs[a];
                float fy = ys[d] - ys[a];
                float fz = zs[d] - zs[a];
                // The normal is the cross product of the arc-wise edge (a to b) and the row-wise
                // edge (a to d), normalised below.
                float nx = ey * fz - ez * fy;
                float ny = ez * fx - ex * fz;
                float nz = ex * fy - ey * fx;
                float nl = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
                // Skip degenerate quads.
                if (nl < 1.0E-6F) {
                    continue;
                }
                nx /= nl;
                ny /= nl;
                nz /= nl;
                // All four vertices share this flat normal, a white colour and the given alpha.
                FrostMeshes.vertex(vc, m, n, xs[a], ys[a], zs[a], 1, 1, 1, alpha, u0, v0, light, nx, ny, nz);
                FrostMeshes.vertex(vc, m, n, xs[b], ys[b], zs[b], 1, 1, 1, alpha, u1, v0, light, nx, ny, nz);
                FrostMeshes.vertex(vc, m, n, xs[c], ys[c], zs[c], 1, 1, 1, alpha, u1, v1, light, nx, ny, nz);
                FrostMeshes.vertex(vc, m, n, xs[d], ys[d], zs[d], 1, 1, 1, alpha, u0, v1, light, nx, ny, nz);
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(TsunamiWaveEntity entity) {
        return TEXTURE;
    }
}
