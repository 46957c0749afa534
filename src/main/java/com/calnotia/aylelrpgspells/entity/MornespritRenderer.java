/*
 * Draws the Mornesprit on the client. The GeckoLib model is lifted by HOVER and fades in through
 * spawnAlpha, and GlowLayer redraws the same posed model with the glow-mask texture at full light.
 * A camera-facing halo is then drawn at the lantern_flame bone. preRender turns on matrix tracking
 * for that bone so renderHalo can read its position later in the frame. m_7392_ pops the lifted
 * pose before it calls renderHalo, so renderHalo adds HOVER itself. clientTick is static and
 * independent of drawing: it flags the entity as client-tracked for its owner and spawns the
 * spawn-in and ambient particles.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Mornesprit renderer: the GeckoLib model lifted by a hover offset, a fullbright
 * camera-facing halo at the lantern bone, a fullbright glow-mask layer, and
 * client-side spawn-in and ambient particles.
 */
public class MornespritRenderer extends GeoEntityRenderer<MornespritEntity> {

    private static final ResourceLocation MODEL = rl("geo/mornesprit.geo.json");
    private static final ResourceLocation TEXTURE = rl("textures/entity/mornesprit.png");
    private static final ResourceLocation GLOW = rl("textures/entity/mornesprit_glowmask.png");
    private static final ResourceLocation ANIMATION = rl("animations/mornesprit.animation.json");
    private static final ResourceLocation HALO = rl("textures/entity/mornesprit_halo.png");

    private static final float SCALE = 0.85F;
    /** Vertical lift applied to the model and the halo. */
    private static final float HOVER = 0.5F;
    /**
     * Base side length of the halo quad; renderHalo multiplies it by a factor that swings between
     * 0.90 and 1.00, so the side ranges from 1.98 to 2.2.
     */
    private static final float HALO_SIZE = 2.2F;
    /** Bone the halo follows. */
    private static final String LANTERN_BONE = "lantern_flame";

    public MornespritRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override public ResourceLocation getModelResource(MornespritEntity e) { return MODEL; }
            @Override public ResourceLocation getTextureResource(MornespritEntity e) { return TEXTURE; }
            @Override public ResourceLocation getAnimationResource(MornespritEntity e) { return ANIMATION; }
        });
        this.f_114477_ = 0.5F;
        withScale(SCALE);
        // The layer is run by the parent renderer after the main pass and draws the same posed
        // bones again with its own texture and light.
        addRenderLayer(new GlowLayer(this));
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", path);
    }

    /** Fade-in alpha over the first ticks after spawning. */
    static float spawnAlpha(MornespritEntity entity, float partialTick) {
        // Age in ticks plus partial tick, divided by 22.4 and clamped to 0..1. At age 11 with
        // partialTick 0.2 this gives 11.2 / 22.4 = 0.5, and from age 22.4 on it stays 1. The model
        // color, the glow layer and the halo all use this value, so they fade in together.
        return Mth.m_14036_((entity.f_19797_ + partialTick) / 22.4F, 0.0F, 1.0F);
    }

    @Override
    public RenderType getRenderType(MornespritEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // The render type is built from the texture argument rather than TEXTURE, so a caller that
        // passes a different texture gets that texture.
        return RenderType.m_110473_(texture);
    }

    @Override
    public Color getRenderColor(MornespritEntity animatable, float partialTick, int packedLight) {
        // Only alpha varies: white leaves the texture colors unchanged, and alpha ramps from 0 to
        // 1 during the fade-in.
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, spawnAlpha(animatable, partialTick));
    }

    /** Enables matrix tracking on the lantern bone so the halo can follow it. */
    @Override
    public void preRender(PoseStack poseStack, MornespritEntity animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Tracking is set only on the first pass; the glow layer's reRender comes back through
        // here with isReRender true and skips it. If the model has no such bone, nothing is
        // tracked and renderHalo uses its fallback.
        if (!isReRender) {
            model.getBone(LANTERN_BONE).ifPresent(bone -> bone.setTrackingMatrices(true));
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public void m_7392_(MornespritEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // Because the lift is applied inside the push, it moves the model and every render layer
        // drawn by the parent call, and the pop removes it again afterwards.
        poseStack.m_252880_(0.0F, HOVER, 0.0F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
        // Drawn outside the lifted pose; the hover offset is added to the halo position instead.
        renderHalo(entity, partialTick, poseStack, bufferSource);
    }

    /**
     * Camera-facing fullbright halo quad at the lantern bone, drawn double-sided,
     * with a slight pulsing size.
     */
    private void renderHalo(MornespritEntity entity, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffers) {
        Vec3 offset;
        // The bone is looked up by name every frame, and orElse(null) lets a model without
        // lantern_flame fall back to the entity's lanternOffset.
        var bone = getGeoModel().getBone(LANTERN_BONE).orElse(null);
        var socket = bone != null ? bone.getLocalPosition() : null;
        if (socket != null) {
            // The bone position is used in the unlifted pose, so HOVER is added to y here to match
            // the lifted model. The fallback in the else branch is used exactly as returned, with
            // nothing added.
            offset = new Vec3(socket.x, socket.y + HOVER, socket.z);
        } else {
            offset = entity.lanternOffset(); // fallback when the bone is unavailable
        }
        float alpha = spawnAlpha(entity, partialTick);
        float age = entity.f_19797_ + partialTick;
        // The sine of age * 0.25 repeats about every 25 ticks (2π / 0.25 ≈ 25.1). It keeps the
        // factor between 0.95 - 0.05 = 0.90 and 0.95 + 0.05 = 1.00.
        float size = HALO_SIZE * (0.95F + 0.05F * Mth.m_14031_(age * 0.25F));
        // Alpha is scaled to 0..255. vertex writes it into red, green and blue while keeping the
        // vertex alpha at 0xFF, so the fade-in dims the halo's color rather than its alpha
        // channel.
        int a = (int) (255 * alpha);

        poseStack.m_85836_();
        poseStack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        // The rotation comes after the translation, so it turns the quad about the socket point
        // itself rather than about the entity origin.
        poseStack.m_252781_(this.f_114476_.m_253208_()); // camera-facing quad
        // The matrices are read after both transforms, so every corner passed to vertex already
        // carries the socket offset and the camera turn.
        Matrix4f m4 = poseStack.m_85850_().m_252922_();
        Matrix3f m3 = poseStack.m_85850_().m_252943_();
        VertexConsumer vc = buffers.m_6299_(
                RenderType.m_110488_(HALO));
        float half = size * 0.5F;
        // The first four corners run counter-clockwise from the bottom-left, with v = 1 on the
        // bottom edge. The next four repeat them in reverse winding, so the quad shows from both
        // sides.
        vertex(vc, m4, m3, -half, -half, 0, 1, a);
        vertex(vc, m4, m3, half, -half, 1, 1, a);
        vertex(vc, m4, m3, half, half, 1, 0, a);
        vertex(vc, m4, m3, -half, half, 0, 0, a);
        vertex(vc, m4, m3, -half, half, 0, 0, a); // back face
        vertex(vc, m4, m3, half, half, 1, 0, a);
        vertex(vc, m4, m3, half, -half, 1, 1, a);
        vertex(vc, m4, m3, -half, -half, 0, 1, a);
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m4, Matrix3f m3,
                               float x, float y, float u, float v, int a) {
        // Every vertex gets the same normal in the quad's local frame and the same fixed light
        // value, so shading is uniform across the halo.
        vc.m_252986_(m4, x, y, 0.0F).m_6122_(a, a, a, 0xFF).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880) // fullbright
                .m_252939_(m3, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /** Fullbright glow-mask pass. */
    private static final class GlowLayer extends GeoRenderLayer<MornespritEntity> {
        GlowLayer(GeoRenderer<MornespritEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, MornespritEntity animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Alpha is applied to the red, green and blue tint while the last argument stays 1,
            // and light is forced to the fullbright value. The glow mask therefore fades in by
            // darkening, in step with the model.
            RenderType glow = RenderType.m_110488_(GLOW);
            float a = spawnAlpha(animatable, partialTick);
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow,
                    bufferSource.m_6299_(glow), partialTick, 15728880,
                    packedOverlay, a, a, a, 1.0F);
        }
    }

    /**
     * Client tick: marks the entity as client-tracked when it belongs to the local
     * player, then spawns particles:
     * - a ring on the first tick
     * - smoke puffs and rising particles while spawning in
     * - occasional lantern and trail particles afterwards
     */
    public static void clientTick(MornespritEntity entity) {
        // The owner check runs only until the flag is set. It compares getOwnerEntityId with the
        // local player's id and is skipped when there is no local player.
        Minecraft mc = Minecraft.m_91087_();
        if (!entity.isClientTracked() && mc.f_91074_ != null
                && entity.getOwnerEntityId() == mc.f_91074_.m_19879_()) {
            entity.setClientTracked(true);
        }
        Level level = entity.m_9236_();
        RandomSource r = entity.m_217043_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        // All particle phases are keyed off the tick count t: the ring on t == 1, the spawn-in
        // effect while t < 38, and ambient particles after that.
        int t = entity.f_19797_;

        if (t == 1) {
            // Sixteen evenly spaced points on a 0.4-block circle, each moving outward at 0.12
            // along its own angle, so the ring expands from the feet. For i = 4 the angle is π/2:
            // the particle starts at z + 0.4 and moves toward +z.
            for (int i = 0; i < 16; i++) {
                double ang = 2.0 * Math.PI * i / 16.0;
                level.m_7106_(ParticleTypes.f_123745_,
                        x + Math.cos(ang) * 0.4, y + 0.05, z + Math.sin(ang) * 0.4,
                        Math.cos(ang) * 0.12, 0.02, Math.sin(ang) * 0.12);
            }
        }

        if (t < 38) { // spawn-in particles
            // Three puffs per tick while t is below 20, then one per tick until t reaches 38. Each
            // puff sits at a random radius of 0.2..0.9 and a height of 0.2..2.0 above the feet,
            // and drifts along the tangent (-sin, cos), so the smoke circles the entity.
            int puffs = t < 20 ? 3 : 1;
            for (int i = 0; i < puffs; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                double rad = 0.2 + r.m_188500_() * 0.7;
                level.m_7106_(ModParticles.SOUL_SMOKE.get(),
                        x + Math.cos(ang) * rad, y + 0.2 + r.m_188500_() * 1.8, z + Math.sin(ang) * rad,
                        -Math.sin(ang) * 0.02, 0.02 + r.m_188500_() * 0.02, Math.cos(ang) * 0.02);
            }
            // On about half of the spawn-in ticks, one rising particle is also added inside a
            // 1.2-wide square around the feet.
            if (r.m_188501_() < 0.5F) {
                level.m_7106_(ParticleTypes.f_123746_,
                        x + (r.m_188500_() - 0.5) * 1.2, y + 0.1, z + (r.m_188500_() - 0.5) * 1.2,
                        0, 0.06, 0);
            }
            // Returning here keeps ambient particles from mixing in before the spawn-in ends.
            return;
        }

        // Ambient particles.
        if (r.m_188501_() < 0.12F) { // at the lantern
            // Unlike renderHalo, this adds lanternOffset straight to the entity position, with no
            // bone lookup and no HOVER.
            Vec3 lantern = entity.lanternOffset();
            level.m_7106_(ParticleTypes.f_123745_,
                    x + lantern.f_82479_, y + lantern.f_82480_, z + lantern.f_82481_, 0, 0.01, 0);
        }
        // An 8% roll per tick gives about one particle every 12.5 ticks. Each appears inside a
        // 0.5-wide square just above the feet and drifts slowly down. This roll is independent of
        // the lantern roll, so both can fire on the same tick.
        if (r.m_188501_() < 0.08F) { // near the ground
            level.m_7106_(ModParticles.SOUL_TRAIL.get(),
                    x + (r.m_188500_() - 0.5) * 0.5, y + 0.15, z + (r.m_188500_() - 0.5) * 0.5,
                    0, -0.01, 0);
        }
    }
}
