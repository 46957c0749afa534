/*
 * Draws each note as a baked model at its centre, turned toward the camera and rocking on a sine
 * wave, in gold or pink according to the synced ally flag. renderEffectModel needs only a model
 * id, a pose and buffers, and is public and static.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Wandering Note: a wiggling baked note model facing the camera, gold for
 * ally notes and pink for enemy notes.
 */
@OnlyIn(Dist.CLIENT)
public class WanderingNoteRenderer extends EntityRenderer<WanderingNoteProjectile> {

    public static final ResourceLocation HARP_MODEL =
        ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/wandering_note_harp");
    public static final ResourceLocation NOTE_GOLD_MODEL =
        ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/wandering_note_gold");
    public static final ResourceLocation NOTE_PINK_MODEL =
        ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/wandering_note_pink");

    private static final float SIZE = 0.55f;

    public WanderingNoteRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(WanderingNoteProjectile note, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Adding partialTick keeps the wiggle smooth between ticks.
        float age = note.f_19797_ + partialTick;
        // Every transform below is undone by the matching pop before the base render.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, note.m_20206_() / 2.0f, 0.0f);
        // Turning by the negative camera yaw keeps the flat note facing the viewer horizontally.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-this.f_114476_.f_114358_.m_90590_()));
        // Rocks by sin(age*0.4)*0.25 radians, so it swings about 0.25 rad each way, with a cycle
        // of about 15.7 ticks.
        poseStack.m_252781_(Axis.f_252403_.m_252961_(Mth.m_14031_(age * 0.4f) * 0.25f));
        poseStack.m_85841_(SIZE, SIZE, SIZE);
        poseStack.m_252880_(-0.5f, -0.5f, -0.5f); // block models render corner-anchored

        renderEffectModel(note.isAllyNote() ? NOTE_GOLD_MODEL : NOTE_PINK_MODEL, poseStack, buffers);

        poseStack.m_85849_();
        // The base rendering runs with the untouched pose.
        super.m_7392_(note, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** Renders a baked effect model at full brightness. */
    public static void renderEffectModel(ResourceLocation modelId, PoseStack poseStack, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel model = mc.m_91304_().getModel(modelId);
        mc.m_91291_().m_115189_(model, ItemStack.f_41583_,
            15728880, OverlayTexture.f_118083_, poseStack,
            buffers.m_6299_(Sheets.m_110791_()));
    }

    @Override
    public ResourceLocation m_5478_(WanderingNoteProjectile entity) {
        // Returns the block atlas only to meet the override; the note's look comes from the baked
        // model.
        return InventoryMenu.f_39692_; // baked model owns its textures
    }
}
