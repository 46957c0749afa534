package com.calnotia.aylelrpgspells.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

// ══════════════════════════════════════════════════════════════════════════════
// RENDU CÔTÉ CLIENT
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Rendu du whip-bloc.
 *
 * PHASE PROJECTION (état 0) : le whip ressort de la main, fouette le sol
 *   vers le bloc puis ramène le bloc en orbe par une courbe de Bézier.
 *
 * PHASE ORBE (autre état) : le whip se rétracte, le bloc tourne sur
 *   lui-même.
 */
@OnlyIn(Dist.CLIENT)
public class WhipBlockRenderer extends EntityRenderer<WhipBlockEntity> {

    private static final float BLOCK_SCALE = 0.9F;

    public WhipBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public ResourceLocation m_5478_(WhipBlockEntity entity) {
        return AdventurerWhipRenderer.TEXTURE;
    }

    @Override
    public boolean m_5523_(WhipBlockEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public void m_7392_(WhipBlockEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Entity owner = entity.m_19749_();
        Vec3 base = entity.m_20318_(partialTick);
        Vec3 orbCenter = base.m_82520_(0.0, entity.m_20206_() / 2.0, 0.0);
        float age = entity.getClientStateAge(partialTick);

        Vec3 hand = owner != null
                ? AdventurerWhipRenderer.handPosition(owner, partialTick) : null;

        // Position du bloc et rotation propre, selon la phase
        Vec3 blockPos = null;
        float spin = 0.0F;

        AdventurerWhipRenderer.beginTrace();

        if (entity.getState() == 0) {
            if (owner == null) {
                return;
            }
            float phase = Math.min(1.0F, age / Math.max(1, entity.getCastTicks()));
            BlockPos groundPos = entity.getGroundPos();
            Vec3 groundTop = new Vec3(groundPos.m_123341_() + 0.5,
                    groundPos.m_123342_() + 0.5, groundPos.m_123343_() + 0.5);
            Vec3 upPoint = groundTop.m_82520_(0.0, 1.0, 0.0);

            // Premier cinquième : le whip s'allonge de la main vers le sol,
            // en s'amincissant.
            if (phase < 0.2F) {
                double k = ease(phase / 0.2F);
                Vec3 whipTip = hand.m_82549_(upPoint.m_82492_(0.0, 0.45, 0.0)
                        .m_82546_(hand).m_82490_(k));
                AdventurerWhipRenderer.addLine(hand, whipTip, 24, 0.35 * (1.0 - k), false);
            } else {
                float coilAge = age - 0.2F * entity.getCastTicks();

                if (phase < 0.3F) {
                    // FRAPPE : le bloc s'élève directement du sol, en
                    // décélérant jusqu'à son apogée (ease-out).
                    double k = (phase - 0.2F) / 0.1F;
                    double rise = 1.0 - Math.pow(1.0 - k, 2.4);
                    blockPos = groundTop.m_82520_(0.0, rise, 0.0);
                } else {
                    double k = ease((phase - 0.2F - 0.1F) / 0.7F);

                    // Le bloc vole sur une courbe de Bézier, de son apogée
                    // jusqu'à l'orbe, en passant au-dessus de la tête du
                    // lanceur (point de contrôle en retrait de son regard).
                    Vec3 look = Vec3.m_82498_(0.0F,
                            owner.m_5675_(partialTick));
                    Vec3 sweepControl = owner.m_20318_(partialTick)
                            .m_82520_(0.0, owner.m_20206_() + 2.6, 0.0)
                            .m_82546_(look.m_82490_(1.1));
                    blockPos = bezier(upPoint, sweepControl, orbCenter, k);
                    spin = (float) k * 200.0F;
                }

                // Le coil relie la main au bloc.
                AdventurerWhipRenderer.buildCoil(hand, blockPos, 0.0, 1.0, 0.0,
                        0.62, 0.22, coilAge);
            }
        } else {
            // ORBE : le bloc flotte et tourne sur lui-même
            blockPos = orbCenter;
            spin = age * 25.0F;

            // Pendant les 5 premiers ticks de l'orbe, le whip se rétracte
            // depuis le point de relâche.
            if (hand != null && age < 5.0F) {
                AdventurerWhipRenderer.buildRetract(hand,
                        entity.getClientReleaseFrom(), age);
            }
        }

        if (hand != null && AdventurerWhipRenderer.resample()) {
            VertexConsumer consumer = buffers.m_6299_(
                    RenderType.m_110458_(AdventurerWhipRenderer.TEXTURE));
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            AdventurerWhipRenderer.drawWhip(consumer, matrix, normal, base, packedLight);
        }

        // Le bloc lui-même, où qu'il se trouve
        if (blockPos != null) {
            BlockState state = entity.getCopiedBlock();
            poseStack.m_85836_();
            poseStack.m_85837_(blockPos.f_82479_ - base.f_82479_, blockPos.f_82480_ - base.f_82480_,
                    blockPos.f_82481_ - base.f_82481_);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(spin));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(spin * 0.6F));
            poseStack.m_85841_(BLOCK_SCALE, BLOCK_SCALE, BLOCK_SCALE);
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            Minecraft.m_91087_().m_91289_().m_110912_(state,
                    poseStack, buffers, packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** Smoothstep borné à [0, 1]. */
    private static double ease(double x) {
        double c = Math.max(0.0, Math.min(1.0, x));
        return c * c * (3.0 - 2.0 * c);
    }

    /** Bézier quadratique entre l'apogée, le point de contrôle (au-dessus de la tête) et l'orbe. */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double k) {
        double u = 1.0 - k;
        return a.m_82490_(u * u).m_82549_(c.m_82490_(2.0 * u * k)).m_82549_(b.m_82490_(k * k));
    }
}
