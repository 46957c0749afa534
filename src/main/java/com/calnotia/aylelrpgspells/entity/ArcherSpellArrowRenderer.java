/*
 * Client renderer that draws the spell arrow. It moves the pose to the entity's mid-height,
 * applies yaw and pitch interpolated between the previous and current values, scales by the synced
 * visual scale, and hands the mesh to DoubleArrowRenderer. The pose changes are paired around the
 * mesh draw, so the super render that follows sees the pose unchanged.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renderer that draws the arrow mesh through {@link DoubleArrowRenderer},
 * oriented along the entity's yaw/pitch and scaled by its synced visualScale.
 */
@OnlyIn(Dist.CLIENT)
public class ArcherSpellArrowRenderer extends EntityRenderer<ArcherSpellArrowProjectile> {

    /** Base arrow size before visualScale multiplies it. */
    private static final float ARROW_LENGTH = 1.0f;

    public ArcherSpellArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(ArcherSpellArrowProjectile arrow, float entityYaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffer, int packedLight) {
        // A visual scale of 1.5 draws the mesh at 1.5 times the base length.
        float scale = ARROW_LENGTH * arrow.getVisualScale();

        pose.m_85836_();
        pose.m_252880_(0f, arrow.m_20206_() / 2.0f, 0f);
        // Yaw is offset by −90 degrees before the pitch rotation about the other axis, so the mesh
        // lines up with the facing that faceMotion stores.
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTicks, arrow.f_19859_, arrow.m_146908_()) - 90f));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(partialTicks, arrow.f_19860_, arrow.m_146909_())));

        pose.m_85841_(scale, scale, scale);
        // Applied after scaling, so the 0.6 shift grows with the visual scale.
        pose.m_252880_(-0.6f, 0f, 0f);
        DoubleArrowRenderer.renderArrow(pose, buffer, packedLight);
        pose.m_85849_();

        // Called after the pose pop, so the base entity render is not affected by the arrow
        // transforms.
        super.m_7392_(arrow, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(ArcherSpellArrowProjectile arrow) {
        // Every arrow returns the same fixed location from InventoryMenu.
        return InventoryMenu.f_39692_;
    }
}
