/*
 * Client renderer that draws the orb as layered water geometry from WaterMageSpellClientEffects:
 * an outer sphere of radius 0.32, a tapering tube running opposite to its motion, and an inner
 * core of radius 0.17, all centred at half the entity height. Animation phases come from age plus
 * partial tick in seconds, so the surface moves smoothly between ticks.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.client.WaterMageSpellClientEffects;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class AquaticOrbRenderer extends EntityRenderer<AquaticOrbProjectile> {

    private static final float RADIUS = 0.32F;
    private static final float CORE = 0.17F;
    private static final int TAIL = 7;
    /**
     * Static scratch arrays shared by every orb; each render call overwrites all TAIL entries
     * before passing them to waterTube.
     */
    private static final float[] TX = new float[TAIL];
    private static final float[] TY = new float[TAIL];
    private static final float[] TZ = new float[TAIL];
    private static final float[] TR = new float[TAIL];

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "aylelrpgspells", "textures/effect/water_surface.png");

    public AquaticOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(AquaticOrbProjectile orb, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // Age in seconds, e.g. 30 ticks with a partial tick of 0.5 gives 1.525.
        float t = (orb.f_19797_ + partialTick) / 20.0F;
        float cy = orb.m_20206_() / 2.0F;
        PoseStack.Pose p = poseStack.m_85850_();

        WaterMageSpellClientEffects.waterSphere(p, WaterMageSpellClientEffects.waterBuffer(buffers, false),
                0, cy, 0, RADIUS, t * 2.2f, t * 0.5f, 0.06f, t, 0.9f, packedLight);

        Vec3 motion = orb.m_20184_();
        double len = motion.m_82553_();
        // Motion of 0.001 or less has no usable direction, so the tail is left out.
        if (len > 0.001) {
            // Tail trails behind the orb, opposite to its motion
            float dx = (float) (-motion.f_82479_ / len);
            float dy = (float) (-motion.f_82480_ / len);
            float dz = (float) (-motion.f_82481_ / len);
            for (int i = 0; i < TAIL; i++) {
                // Points step CORE apart, so the last of seven sits 1.02 blocks behind the centre,
                // and the radius falls from 0.256 at the orb to about 0.037 there.
                float d = i * CORE;
                TX[i] = dx * d;
                TY[i] = cy + dy * d;
                TZ[i] = dz * d;
                TR[i] = 0.256f * (1 - (float) i / TAIL);
            }
            WaterMageSpellClientEffects.waterTube(p, WaterMageSpellClientEffects.waterBuffer(buffers, false),
                    TX, TY, TZ, TR, TAIL, 8, t * 3.0f, -t * 4.0f, 0.4f, 0.55f, packedLight);
        }

        // The core uses the buffer variant selected by true and a reversed phase, so it turns
        // against the outer sphere.
        WaterMageSpellClientEffects.waterSphere(p, WaterMageSpellClientEffects.waterBuffer(buffers, true),
                0, cy, 0, CORE, -t * 3.0f, 0, 0, t, 0.7f, packedLight);

        super.m_7392_(orb, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(AquaticOrbProjectile orb) {
        return TEXTURE;
    }
}
