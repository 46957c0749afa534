// Stand-in for GeckoLib: software.bernie.geckolib.renderer.GeoEntityRenderer, only the members this mod calls.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Entity renderer over a GeoModel: each frame bakes the bone list, runs the instance's controllers
 * and the model's setCustomAnimations, then the project's hooks and render layers. Nothing is drawn.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return Collections.unmodifiableList(renderLayers);
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    public long getInstanceId(T animatable) {
        return animatable.m_19879_();
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        this.animatable = entity;
        poseStack.m_85836_();
        Color color = getRenderColor(entity, partialTick, packedLight);
        RenderType renderType = getRenderType(entity, m_5478_(entity), bufferSource, partialTick);
        VertexConsumer buffer = renderType == null || bufferSource == null ? null : bufferSource.m_6299_(renderType);
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(entity));
        int overlay = OverlayTexture.f_118083_;
        float r = color.getRedFloat(), g = color.getGreenFloat(), b = color.getBlueFloat(), a = color.getAlphaFloat();
        preRender(poseStack, entity, baked, bufferSource, buffer, false, partialTick, packedLight, overlay, r, g, b, a);
        actuallyRender(poseStack, entity, baked, renderType, bufferSource, buffer, false, partialTick, packedLight,
                overlay, r, g, b, a);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, entity, baked, renderType, bufferSource, buffer, partialTick, packedLight, overlay);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        // This scales again on the re-render pass, so withScale(2) gives a scale of 4 under a glow
        // layer; GeckoLib skips scaling when isReRender is true.
        poseStack.m_85841_(scaleWidth, scaleHeight, scaleWidth);
    }

    /** First pass: turns the pose, fills the frame's AnimationState and runs the animations; then the bones. */
    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay, float red, float green,
                               float blue, float alpha) {
        poseStack.m_85836_();
        if (!isReRender) {
            LivingEntity living = animatable instanceof LivingEntity l ? l : null;
            float bodyYaw = living != null ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                    : Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_());
            float headYaw = living != null ? Mth.m_14189_(partialTick, living.f_20886_, living.f_20885_) : bodyYaw;
            float headPitch = Mth.m_14179_(partialTick, animatable.f_19860_, animatable.m_146909_());
            // Rotation is applied only in the first pass here, so a re-render starts from an
            // unturned pose; GeckoLib turns the pose in every pass.
            applyRotations(animatable, poseStack, animatable.f_19797_ + partialTick, bodyYaw, partialTick);
            Vec3 motion = animatable.m_20184_();
            boolean moving = motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ > 1.0E-6;
            AnimationState<T> state = new AnimationState<>(animatable, partialTick, moving);
            // isSitting is always false and the head angles keep their sign; GeckoLib sets
            // isSitting for riding entities, negates both angles and also fills the TICK and
            // ENTITY tickets.
            state.setData(DataTickets.ENTITY_MODEL_DATA, new EntityModelData(false,
                    living != null && living.m_6162_(), headYaw - bodyYaw, headPitch));
            this.model.handleAnimations(animatable, getInstanceId(animatable), state);
        }
        GeoRenderer.super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick) {
        // This only turns by yaw, while GeckoLib also tips a dying entity over and handles the
        // sleeping pose.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180f - rotationYaw));
    }
}
