/*
 * Draws the Light Angel as a full-bright, translucent humanoid on the player model, with its held
 * sword through the vanilla held-item layer. During its arrival it glides down from above, and
 * its wings come from CalnotiaRPGLeveling's angel wing renderer through
 * LevelingAngelWingsClientBridge (nothing is drawn without that mod): they unfold over the arrival
 * and fold away over the last second of the angel's lifetime.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.LevelingAngelWingsClientBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Ange de lumière : silhouette lumineuse, épée en main et ailes (via Leveling).
 */
@OnlyIn(Dist.CLIENT)
public class LightAngelRenderer extends LivingEntityRenderer<LightAngelEntity, PlayerModel<LightAngelEntity>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("aylelrpgspells", "textures/entity/light_angel.png");

    /** Height above its spot the angel starts its descent from. */
    private static final float ARRIVE_DROP = 1.5f;
    /** Wing style passed to the wing renderer. */
    private static final int WING_STYLE = 0;
    /** Ticks over which the wings fold away before the lifetime ends. */
    private static final float FOLD_TICKS = 20f;

    public LightAngelRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.4f);
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        this.m_115326_(new WingsLayer(this));
    }

    @Override
    public void m_7392_(LightAngelEntity angel, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        float t = arrival(angel, partialTick);
        poseStack.m_85836_();
        // Eased glide: fast at first, settling onto the ground at the end of the arrival.
        float drop = ARRIVE_DROP * (1f - t) * (1f - t);
        poseStack.m_252880_(0f, drop, 0f);
        // Full bright whatever the light at its position.
        super.m_7392_(angel, entityYaw, partialTick, poseStack, buffers, 15728880);
        poseStack.m_85849_();
    }

    @Override
    protected RenderType m_7225_(LightAngelEntity angel, boolean bodyVisible, boolean translucent,
                                 boolean glowing) {
        return RenderType.m_110473_(m_5478_(angel));
    }

    @Override
    public ResourceLocation m_5478_(LightAngelEntity angel) {
        return TEXTURE;
    }

    /** 0 at summon, 1 once the arrival has played. */
    private static float arrival(LightAngelEntity angel, float partialTick) {
        return Math.min(1f, (angel.f_19797_ + partialTick) / LightAngelEntity.ARRIVE_TICKS);
    }

    /** Wings on the body, opened by the arrival and folded over the last FOLD_TICKS of life. */
    private static final class WingsLayer extends RenderLayer<LightAngelEntity, PlayerModel<LightAngelEntity>> {

        WingsLayer(RenderLayerParent<LightAngelEntity, PlayerModel<LightAngelEntity>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                             LightAngelEntity angel, float limbSwing, float limbSwingAmount,
                             float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float age = angel.f_19797_ + partialTick;
            float open = arrival(angel, partialTick);
            int lifetime = angel.getLifetime();
            if (lifetime > 0) {
                open = Math.min(open, Math.max(0f, (lifetime - age) / FOLD_TICKS));
            }
            if (open <= 0f) return;
            poseStack.m_85836_();
            m_117386_().f_102810_.m_104299_(poseStack); // body frame
            LevelingAngelWingsClientBridge.draw(poseStack, buffers, open, age / 20f, WING_STYLE);
            poseStack.m_85849_();
        }
    }
}
