/*
 * Client renderer that draws no model of its own and instead places the shared pink note model
 * from WanderingNoteRenderer at each projectile. It pushes a pose, lifts to half the entity
 * height, turns to the camera yaw, adds a rocking tilt, scales and recentres, draws, pops, then
 * delegates to the parent.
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

/** Draws the staccato pulse as a camera-facing, rocking pink note model. */
@OnlyIn(Dist.CLIENT)
public class StaccatoNoteRenderer extends EntityRenderer<StaccatoNoteProjectile> {
    private static final float SIZE = 0.42f;

    public StaccatoNoteRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(StaccatoNoteProjectile note, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Adding partialTick keeps the rocking smooth between ticks.
        float age = note.f_19797_ + partialTick;

        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, note.m_20206_() / 2.0f, 0.0f);
        // Face the camera, then rock the note back and forth.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-this.f_114476_.f_114358_.m_90590_()));
        // The tilt is m_14031_ of age times 0.9, scaled by 0.35.
        poseStack.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.9f) * 0.35f));

        poseStack.m_85841_(SIZE, SIZE, SIZE);
        // The half-unit shift after scaling puts the model's centre, not its corner, on the pivot.
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
        // Reuses the pink note model of the wandering note renderer.
        WanderingNoteRenderer.renderEffectModel(WanderingNoteRenderer.NOTE_PINK_MODEL,
                poseStack, buffers);

        // Popping first keeps these transforms out of whatever the parent draws.
        poseStack.m_85849_();
        super.m_7392_(note, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(StaccatoNoteProjectile note) {
        return InventoryMenu.f_39692_;
    }
}
