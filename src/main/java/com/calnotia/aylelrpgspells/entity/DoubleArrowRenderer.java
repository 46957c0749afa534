/*
 * Draws the Double Arrow projectile and owns the shared archer meshes. The arrow and the invoked
 * bow are baked effect models (registered as additional models by SpellClientSetup), each drawn
 * twice: once lit by the caller's light and once as a full-bright glow overlay. renderArrow,
 * renderBow and renderString are public and static so the spell arrow renderer, the arrow rain
 * effect and the held-object layer draw exactly the same meshes in their own poses.
 */
package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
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

import org.joml.Matrix4f;

/**
 * Double Arrow: the arrow mesh oriented along the entity's yaw and pitch, plus the static
 * helpers for the bow, its string and the arrow used elsewhere.
 */
@OnlyIn(Dist.CLIENT)
public class DoubleArrowRenderer extends EntityRenderer<DoubleArrowProjectile> {

    public static final ResourceLocation BOW_MODEL =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/double_arrow_bow");
    public static final ResourceLocation BOW_GLOW_MODEL =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/double_arrow_bow_glow");
    public static final ResourceLocation ARROW_MODEL =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/double_arrow_arrow");
    public static final ResourceLocation ARROW_GLOW_MODEL =
            ResourceLocation.fromNamespaceAndPath("aylelrpgspells", "effect/double_arrow_arrow_glow");

    /** Full-bright packed light for the glow overlays. */
    private static final int FULL_BRIGHT = 15728880;
    /** Bow string colour: pale waxed linen. */
    private static final float STRING_R = 0.93f, STRING_G = 0.89f, STRING_B = 0.78f;

    public DoubleArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(DoubleArrowProjectile arrow, float entityYaw, float partialTicks,
                        PoseStack pose, MultiBufferSource buffer, int packedLight) {
        // Same frame as the archer spell arrow at scale 1: mid-height, yaw - 90, then pitch, and
        // the mesh moved back so its middle sits on the entity.
        pose.m_85836_();
        pose.m_252880_(0f, arrow.m_20206_() / 2.0f, 0f);
        pose.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTicks, arrow.f_19859_, arrow.m_146908_()) - 90f));
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(partialTicks, arrow.f_19860_, arrow.m_146909_())));
        pose.m_252880_(-0.6f, 0f, 0f);
        renderArrow(pose, buffer, packedLight);
        pose.m_85849_();
        super.m_7392_(arrow, entityYaw, partialTicks, pose, buffer, packedLight);
    }

    /** The arrow mesh in the current pose: lit body plus full-bright glow. */
    public static void renderArrow(PoseStack pose, MultiBufferSource buffers, int packedLight) {
        renderModel(ARROW_MODEL, pose, buffers, packedLight);
        renderModel(ARROW_GLOW_MODEL, pose, buffers, FULL_BRIGHT);
    }

    /** The invoked bow mesh in the current pose: lit body plus full-bright glow. */
    public static void renderBow(PoseStack pose, MultiBufferSource buffers, int packedLight) {
        renderModel(BOW_MODEL, pose, buffers, packedLight);
        renderModel(BOW_GLOW_MODEL, pose, buffers, FULL_BRIGHT);
    }

    /**
     * The bow string in the bow's model space: from the top tip (tipX, topY) to the nock (nockX,
     * halfway between the tips) and back to the bottom tip (tipX, bottomY), at depth z, as
     * ribbons halfWidth thick seen from any side.
     */
    public static void renderString(PoseStack pose, MultiBufferSource buffers, float tipX, float topY,
                                    float bottomY, float nockX, float z, float halfWidth) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        float nockY = (topY + bottomY) * 0.5f;
        segment(vc, m, tipX, topY, z, nockX, nockY, z, halfWidth);
        segment(vc, m, nockX, nockY, z, tipX, bottomY, z, halfWidth);
    }

    /** One straight string segment as two crossed double-sided quads. */
    private static void segment(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                                float x1, float y1, float z1, float w) {
        quad(vc, m, x0, y0, z0, x1, y1, z1, 0f, 0f, w);
        quad(vc, m, x0, y0, z0, x1, y1, z1, w, 0f, 0f);
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, float ox, float oy, float oz) {
        vertex(vc, m, x0 - ox, y0 - oy, z0 - oz);
        vertex(vc, m, x1 - ox, y1 - oy, z1 - oz);
        vertex(vc, m, x1 + ox, y1 + oy, z1 + oz);
        vertex(vc, m, x0 + ox, y0 + oy, z0 + oz);
        // Back face, so culling never hides the string.
        vertex(vc, m, x0 + ox, y0 + oy, z0 + oz);
        vertex(vc, m, x1 + ox, y1 + oy, z1 + oz);
        vertex(vc, m, x1 - ox, y1 - oy, z1 - oz);
        vertex(vc, m, x0 - ox, y0 - oy, z0 - oz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z) {
        vc.m_252986_(m, x, y, z).m_85950_(STRING_R, STRING_G, STRING_B, 1.0f).m_5752_();
    }

    /** A baked effect model (corner-anchored in its unit cube) at the given light. */
    private static void renderModel(ResourceLocation modelId, PoseStack pose, MultiBufferSource buffers,
                                    int light) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel model = mc.m_91304_().getModel(modelId);
        mc.m_91291_().m_115189_(model, ItemStack.f_41583_, light, OverlayTexture.f_118083_, pose,
                buffers.m_6299_(Sheets.m_110791_()));
    }

    @Override
    public ResourceLocation m_5478_(DoubleArrowProjectile arrow) {
        return InventoryMenu.f_39692_; // the baked models own their textures
    }
}
