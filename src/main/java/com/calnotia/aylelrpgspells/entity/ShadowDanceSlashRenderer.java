/*
 * Draws slash entities as textured quads whose size and opacity follow the elapsed fraction of
 * LIFETIME_TICKS. m_7392_ computes that fraction and branches on style. The thief branch draws one
 * camera-facing quad. The shadow branch first draws a flat puddle moved down to the target's feet,
 * then the camera-facing slash. Each piece is drawn by quad inside its own push and pop so
 * transforms don't leak between them.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the slash as a camera-facing quad that fades out over the entity's lifetime. The
 * shadow style adds a flat puddle at the target's feet that grows and fades; the thief
 * style has no puddle and is drawn full-bright.
 */
@OnlyIn(Dist.CLIENT)
public class ShadowDanceSlashRenderer extends EntityRenderer<ShadowDanceSlashEntity> {

    private static final ResourceLocation SLASH = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/shadow_dance_slash.png");
    private static final ResourceLocation THIEF_SLASH = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/thief_slash.png");
    private static final ResourceLocation PUDDLE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/entity/shadow_dance_puddle.png");

    public ShadowDanceSlashRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0f;
    }

    @Override
    public boolean m_5523_(ShadowDanceSlashEntity e, Frustum frustum, double cx, double cy, double cz) {
        // Grown by 2.5 blocks because the quads, up to about 3.45 blocks from the centre for the
        // largest puddle, and the puddle at the feet can reach past the entity's box.
        return frustum.m_113029_(e.m_20191_().m_82400_(2.5));
    }

    @Override
    public void m_7392_(ShadowDanceSlashEntity e, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // For example, 4 ticks in gives 0.5, and the partial tick keeps growth and fading smooth
        // between ticks.
        float progress = (e.f_19797_ + partial) / (float) ShadowDanceSlashEntity.LIFETIME_TICKS;
        // The entity lasts until the server discards it after LIFETIME_TICKS, so frames past the
        // end draw nothing.
        if (progress > 1f) return;
        float size = e.getSize();

        if (e.getStyle() == ShadowDanceSlashEntity.STYLE_THIEF) {
            // Thief style: no floor puddle, drawn at full brightness.
            pose.m_85836_();
            // The camera orientation first makes the quad face the viewer, then the synced angle
            // rolls it within the screen plane.
            pose.m_252781_(f_114476_.m_253208_());
            pose.m_252781_(Axis.f_252403_.m_252961_(e.getAngle()));
            // The square root front-loads the growth: at progress 0.25 the length is already
            // size×0.95, ending at size×1.15.
            float length = size * (0.75f + 0.4f * Mth.m_14116_(progress));
            // Full alpha for the first 35% of its life, then fades out.
            float afterimage = progress < 0.35f ? 1f : 1f - (progress - 0.35f) / 0.65f;
            quad(pose, buffer.m_6299_(RenderType.m_234338_(THIEF_SLASH)), length, afterimage, 15728880);
            pose.m_85849_();
            super.m_7392_(e, entityYaw, partial, pose, buffer, light);
            return;
        }

        // 1) Floor puddle — flat, at the target's feet.
        pose.m_85836_();
        // The entity sits at the slash height, so moving down by getFeet returns to the target's
        // feet. The extra 0.03 keeps the puddle just above the floor.
        pose.m_252880_(0f, -e.getFeet() + 0.03f, 0f);
        // A 90-degree tilt lays the quad flat on the ground.
        pose.m_252781_(Axis.f_252529_.m_252977_(90f));
        // The half-size grows from size×0.55 to size×1.15 along the square root of progress, while
        // alpha falls linearly. At progress 0.25 that gives size×0.85 at alpha 0.7125.
        float puddle = size * (0.55f + 0.6f * Mth.m_14116_(progress));
        quad(pose, buffer.m_6299_(RenderType.m_110473_(PUDDLE)), puddle,
                0.95f * (1f - progress), light);
        pose.m_85849_();

        // 2) The slash itself — upright, facing the camera.
        pose.m_85836_();
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252403_.m_252961_(e.getAngle()));
        float slash = size * (0.85f + 0.25f * progress);
        // Fully opaque until 45% of the lifetime, then linear to 0; progress 0.725 gives 0.5.
        float afterimage = progress < 0.45f ? 1f : 1f - (progress - 0.45f) / 0.55f;
        quad(pose, buffer.m_6299_(RenderType.m_110473_(SLASH)), slash, afterimage, light);
        pose.m_85849_();

        super.m_7392_(e, entityYaw, partial, pose, buffer, light);
    }

    private static void quad(PoseStack pose, VertexConsumer c,
                             float half, float alpha, int light) {
        // Corners go through the current pose matrices, so the quad lands in whatever frame the
        // caller set up.
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nrm = pose.m_85850_().m_252943_();
        // A square of side 2×half centred on the origin in the local X-Y plane, with the whole
        // texture mapped and v=0 on the top edge.
        vertex(c, mat, nrm, -half, -half, 0f, 1f, alpha, light);
        vertex(c, mat, nrm, half, -half, 1f, 1f, alpha, light);
        vertex(c, mat, nrm, half, half, 1f, 0f, alpha, light);
        vertex(c, mat, nrm, -half, half, 0f, 0f, alpha, light);
    }

    private static void vertex(VertexConsumer c, Matrix4f mat, Matrix3f nrm,
                               float x, float y, float u, float v, float alpha, int light) {
        // Every vertex is white with a fixed normal. Alpha is clamped at 0 so a fade formula
        // slightly past its end never writes a negative value.
        c.m_252986_(mat, x, y, 0f)
                .m_85950_(1f, 1f, 1f, Math.max(0f, alpha))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(nrm, 0f, 1f, 0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ShadowDanceSlashEntity e) { return SLASH; }
}
