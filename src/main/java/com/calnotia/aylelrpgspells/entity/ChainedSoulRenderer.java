/*
 * Draws the chained soul entity through GeckoLib using fixed model, texture and animation
 * locations, then adds a second glow-mask pass as a render layer. Both passes read spawnAlpha, so
 * the body's alpha and the glow's brightness rise together from the entity's tick count plus
 * partial tick. The body is drawn with a fixed light value, whatever light is passed in.
 * clientTick is separate from drawing: it is a static hook that spawns particles based on the
 * entity's age, with a ring on tick 1, smoke before tick 30 and a trail afterwards.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.particle.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the {@link ChainedSoulEntity} with the GeckoLib
 * {@code chained_soul} model, a full-bright glow-mask layer, and a fade-in
 * over its first ticks. {@link #clientTick} adds its particles.
 */
public class ChainedSoulRenderer extends GeoEntityRenderer<ChainedSoulEntity> {

    /**
     * All four resources share the mod's namespace through rl; the glow mask is used only by
     * GlowLayer, and the rest by the anonymous GeoModel.
     */
    private static final ResourceLocation MODEL = rl("geo/chained_soul.geo.json");
    private static final ResourceLocation TEXTURE = rl("textures/entity/chained_soul.png");
    private static final ResourceLocation GLOW = rl("textures/entity/chained_soul_glowmask.png");
    private static final ResourceLocation ANIMATION = rl("animations/chained_soul.animation.json");

    /** Render scale of the model. */
    private static final float SCALE = 0.7f;

    public ChainedSoulRenderer(EntityRendererProvider.Context context) {
        // The anonymous model returns the same constants for every entity, so every chained soul
        // uses identical assets regardless of its state.
        super(context, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(ChainedSoulEntity animatable) {
                return MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(ChainedSoulEntity animatable) {
                return TEXTURE;
            }

            @Override
            public ResourceLocation getAnimationResource(ChainedSoulEntity animatable) {
                return ANIMATION;
            }
        });
        // Shadow radius.
        this.f_114477_ = 0.45f;
        withScale(SCALE);
        // Registered once per renderer instance, so the glow pass runs on every frame this
        // renderer draws.
        addRenderLayer(new GlowLayer(this));
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("aylelrpgspells", path);
    }

    /**
     * Fades in from 0 to 1 over the first 15 ticks — shared by the body
     * colour and the glow layer.
     */
    static float spawnAlpha(ChainedSoulEntity entity, float partialTick) {
        // Example: at age 6 with partialTick 0.5, (6 + 0.5) / 15 is about 0.43; from age 15 on the
        // clamp holds the value at 1, and it never drops below 0.
        return Mth.m_14036_((entity.f_19797_ + partialTick) / 15f, 0f, 1f);
    }

    @Override
    public RenderType getRenderType(ChainedSoulEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Ignores the buffer source and partial tick; the render type depends only on the texture
        // passed in.
        return RenderType.m_110473_(texture);
    }

    @Override
    public Color getRenderColor(ChainedSoulEntity animatable, float partialTick, int packedLight) {
        // Only the alpha varies; the RGB tint stays white, so the texture's colours pass through
        // unchanged.
        return Color.ofRGBA(1f, 1f, 1f, spawnAlpha(animatable, partialTick));
    }

    /** Always renders the body full-bright. */
    @Override
    public void m_7392_(ChainedSoulEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // The incoming packedLight is discarded and replaced with 0xF000F0, the same value the
        // glow layer passes, so world lighting has no effect on the body.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, 0xF000F0);
    }

    /**
     * The glow-mask pass: drawn full-bright, dimmed by the same spawn fade as
     * the body.
     */
    private static final class GlowLayer extends GeoRenderLayer<ChainedSoulEntity> {

        GlowLayer(GeoRenderer<ChainedSoulEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, ChainedSoulEntity animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // The mask gets its own render type, and its buffer is fetched from bufferSource below
            // instead of using the buffer argument that belongs to the body's render type.
            RenderType glow = RenderType.m_110488_(GLOW);
            float fade = ChainedSoulRenderer.spawnAlpha(animatable, partialTick);
            // The fade goes into red, green and blue while alpha stays at 1, so during spawn the
            // glow darkens toward black instead of becoming transparent.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow,
                    bufferSource.m_6299_(glow), partialTick, 0xF000F0, packedOverlay,
                    fade, fade, fade, 1f);
        }
    }

    /**
     * Per-tick particles: a ring burst on the first tick, soul smoke while
     * materializing (first 30 ticks), then a soul trail and an occasional
     * particle near the base.
     */
    public static void clientTick(ChainedSoulEntity entity) {
        // Position and age are read once, and every particle spawned this tick is placed relative
        // to these values.
        Level level = entity.m_9236_();
        RandomSource random = entity.m_217043_();
        double x = entity.m_20185_();
        double y = entity.m_20186_();
        double z = entity.m_20189_();
        int age = entity.f_19797_;

        // Tick 1 only: 18 particles at 20-degree steps on a circle of radius 0.5, each moving
        // outward at 0.14 along its own angle; for example, i = 0 starts at (x + 0.5, z) and moves
        // toward +x.
        if (age == 1) {
            for (int i = 0; i < 18; i++) {
                double angle = Math.PI * 2d * i / 18;
                level.m_7106_(ParticleTypes.f_123745_,
                        x + Math.cos(angle) * 0.5, y + 0.05, z + Math.sin(angle) * 0.5,
                        Math.cos(angle) * 0.14, 0.03, Math.sin(angle) * 0.14);
            }
        }

        // Before tick 30 the method returns early, so the trail and base particles never mix with
        // the smoke phase; the renderer's fade, by contrast, ends at tick 15.
        if (age < 30) {
            // Materializing: a loose wreath of soul smoke around the body.
            if (random.m_188501_() < 0.7f) {
                double angle = random.m_188500_() * Math.PI * 2;
                // Radius falls in [0.2, 0.8) and height in [0.1, 1.3) above the entity's position;
                // each particle drifts straight up at 0.03 to 0.05 per tick.
                double radius = 0.2 + random.m_188500_() * 0.6;
                level.m_7106_((ParticleOptions) ModParticles.SOUL_SMOKE.get(),
                        x + Math.cos(angle) * radius, y + 0.1 + random.m_188500_() * 1.2,
                        z + Math.sin(angle) * radius,
                        0, 0.03 + random.m_188500_() * 0.02, 0);
            }
            return;
        }

        // Materialized: soul trail rising along the body.
        if (random.m_188501_() < 0.35f) {
            double angle = random.m_188500_() * Math.PI * 2;
            // Trail particles sit in a wider ring, with radius in [0.45, 0.95) and height in [0.3,
            // 1.7), and appear on about one tick in three.
            double radius = 0.45 + random.m_188500_() * 0.5;
            level.m_7106_((ParticleOptions) ModParticles.SOUL_TRAIL.get(),
                    x + Math.cos(angle) * radius, y + 0.3 + random.m_188500_() * 1.4,
                    z + Math.sin(angle) * radius,
                    0, 0.035, 0);
        }
        // An occasional small particle near the base.
        if (random.m_188501_() < 0.05f) {
            // On about one tick in twenty, one particle appears within 0.2 blocks horizontally of
            // the centre, at a fixed 0.3 above the base.
            level.m_7106_(ParticleTypes.f_123746_,
                    x + (random.m_188500_() - 0.5) * 0.4, y + 0.3,
                    z + (random.m_188500_() - 0.5) * 0.4,
                    0, 0.02, 0);
        }
    }
}
