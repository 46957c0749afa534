/*
 * Renders the rolling snowball and moves the creatures riding it into the ball. m_7392_ builds the
 * ball's transform itself: a lift by half its size, yaw, roll and scale. applyRotations is left
 * empty so GeckoLib adds no rotation of its own. Riders are drawn by their own renderers. The
 * static Forge handlers wrap each rider's render in an extra pose that places it inside the ball,
 * and PUSHED records which entity ids received that pose. Each Pre push must be matched by exactly
 * one Post pop for the shared pose stack to stay balanced.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for the rolling snowball.
 *
 * The GeckoLib model is sized, yawed and rolled with the ball, and drawn
 * translucent while the ball is a ghost. Riders are re-posed inside the ball:
 * the RenderLivingEvent.Pre handler pushes a transformed pose for each rider
 * and the Post handler pops it again.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "aylelrpgspells", value = Dist.CLIENT)
public class RollingSnowballRenderer extends GeoEntityRenderer<RollingSnowballEntity> {

    /** Rider scale and the fraction of the ball radius riders are lifted by. */
    private static final float PASSENGER_SCALE = 0.78F;
    /**
     * Riders are lifted to 92% of the ball radius from its center, which places them just inside
     * the surface.
     */
    private static final float PASSENGER_DEPTH = 0.92F;

    /**
     * Ghost tint: white with alpha 110 of 255, about 43% opaque.
     */
    private static final Color GHOST = Color.ofRGBA(255, 255, 255, 110);
    /** Entity ids whose pose stack was pushed in the Pre event. */
    private static final Set<Integer> PUSHED = new HashSet<>();
    /** True while a screen is being drawn, so entity previews in it are left unposed. */
    private static boolean inScreen;

    public RollingSnowballRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<RollingSnowballEntity>() {
            private final ResourceLocation geo = rl("geo/rolling_snowball.geo.json");
            private final ResourceLocation tex = rl("textures/entity/rolling_snowball.png");
            private final ResourceLocation anim = rl("animations/rolling_snowball.animation.json");

            @Override
            public ResourceLocation getModelResource(RollingSnowballEntity e) {
                return geo;
            }

            @Override
            public ResourceLocation getTextureResource(RollingSnowballEntity e) {
                return tex;
            }

            @Override
            public ResourceLocation getAnimationResource(RollingSnowballEntity e) {
                return anim;
            }

            @Override
            public RenderType getRenderType(RollingSnowballEntity animatable, ResourceLocation texture) {
                return RenderType.m_110473_(texture);
            }
        });
        // Starting value only; m_7392_ overwrites it every frame from the ball size.
        this.f_114477_ = 0.5F;
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }

    @Override
    public void m_7392_(RollingSnowballEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // size drives everything below. The ball is scaled uniformly to size and lifted by half of
        // it, so its center is size/2 above the entity position, and the shadow is 0.45 times
        // size. For example, size 2 gives a 1-block lift and a 0.9 shadow.
        float size = entity.getRenderSize(partialTick);
        this.f_114477_ = size * 0.45F; // shadow scaled with the ball
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, size * 0.5F, 0.0F);
        // The order matters: lift, then yaw, then roll about the X axis, then scale. Because roll
        // comes after yaw, the ball spins about its own sideways axis in whatever direction it
        // faces.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entity.getRenderYaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(-entity.getRenderRoll(partialTick)));
        poseStack.m_85841_(size, size, size);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }

    @Override
    public Color getRenderColor(RollingSnowballEntity animatable, float partialTick, int packedLight) {
        // Non-ghost balls are drawn plain white, so only a ghost gets reduced alpha.
        return animatable.isGhost() ? GHOST : Color.WHITE;
    }

    /** Yaw and roll are applied in m_7392_, so GeckoLib's default rotations are skipped. */
    @Override
    protected void applyRotations(RollingSnowballEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        inScreen = true;
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        inScreen = false;
    }

    @SubscribeEvent
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity living = event.getEntity();
        RollingSnowballEntity ball = RollingSnowballEntity.clientBallOf(living);
        // Only entities that clientBallOf links to a ball are moved; when the ball's state is 2,
        // the rider is drawn at its own position.
        if (ball == null || ball.getState() == 2 || inScreen) {
            return;
        }
        float pt = event.getPartialTick();
        float size = ball.getRenderSize(pt);
        float r = size * 0.5F;
        int index = ball.passengerIndex(living);

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // The id is recorded right after the push, so Post knows to pop; for any entity without an
        // entry, Post does nothing.
        PUSHED.add(living.m_19879_());

        // Move from the rider to the ball's center, then turn and roll with the
        // ball, spreading riders by their index, and lift them toward the surface.
        poseStack.m_85837_(
                Mth.m_14139_(pt, ball.f_19854_, ball.m_20185_()) - Mth.m_14139_(pt, living.f_19854_, living.m_20185_()),
                r + Mth.m_14139_(pt, ball.f_19855_, ball.m_20186_()) - Mth.m_14139_(pt, living.f_19855_, living.m_20186_()),
                Mth.m_14139_(pt, ball.f_19856_, ball.m_20189_()) - Mth.m_14139_(pt, living.f_19856_, living.m_20189_()));
        // Each rider index adds 70 degrees of yaw: index 1 faces the ball's own direction and
        // index 0 sits at -70. The roll also gets a base 0.8 plus 2.4 per index, so riders end up
        // at different points around the ball.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - ball.getRenderYaw() + (index - 1) * 70.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(-(ball.getRenderRoll(pt) + 0.8F + index * 2.4F)));
        // The lift runs along the rotated up axis. With size 2 the radius is 1, so the rider ends
        // 0.92 out from the center.
        poseStack.m_252880_(0.0F, r * PASSENGER_DEPTH, 0.0F);

        // Shrink the rider and center it vertically on that point.
        poseStack.m_85841_(PASSENGER_SCALE, PASSENGER_SCALE, PASSENGER_SCALE);
        // This shift comes after the scale, so half of m_20206_ is also scaled by 0.78 before it
        // moves the rider down.
        poseStack.m_252880_(0.0F, -living.m_20206_() * 0.5F, 0.0F);
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        // remove both tests and clears the id in one step, so a single Pre is matched by exactly
        // one pop. The isEmpty check avoids the lookup when no rider was pushed.
        if (!PUSHED.isEmpty() && PUSHED.remove(event.getEntity().m_19879_())) {
            event.getPoseStack().m_85849_();
        }
    }
}
