package com.calnotia.aylelrpgspells.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the Holy Hammer strike. This class locates the assets and drives every
 * per-frame transform in {@link #setCustomAnimations} from the entity's age:
 * <ul>
 *   <li><b>Appear</b> (0 &rarr; 3): held raised while growing to full size.</li>
 *   <li><b>Slam</b> (3 &rarr; 6): swings from the raised angle down to
 *       {@link HolyHammerEntity#getImpactPitch()}, accelerating into the ground.</li>
 *   <li><b>Recover</b> (6 &rarr; end): holds the landing, then shrinks away.</li>
 * </ul>
 */
public class HolyHammerModel extends GeoModel<HolyHammerEntity> {

    private static final ResourceLocation GEO =
        new ResourceLocation("aylelrpgspells", "geo/holy_hammer.geo.json");
    private static final ResourceLocation TEX =
        new ResourceLocation("aylelrpgspells", "textures/entity/holy_hammer.png");
    private static final ResourceLocation ANIM =
        new ResourceLocation("aylelrpgspells", "animations/holy_hammer.animation.json");

    /** Shaft pitch (rad) while the hammer is raised before the slam. */
    private static final float RAISED = 1.75F;

    /** Age (ticks) at which the hammer starts shrinking away. */
    private static final float FADE_START = 14.0F;

    @Override
    public ResourceLocation getModelResource(HolyHammerEntity e) { return GEO; }

    @Override
    public ResourceLocation getTextureResource(HolyHammerEntity e) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(HolyHammerEntity e) { return ANIM; }

    @Override
    public void setCustomAnimations(HolyHammerEntity hammer, long instanceId, AnimationState<HolyHammerEntity> anim) {
        CoreGeoBone root = this.getAnimationProcessor().getBone("root");
        CoreGeoBone shaft = this.getAnimationProcessor().getBone("hammer");
        if (root == null || shaft == null) return;

        float tick = hammer.f_19797_ + anim.getPartialTick();

        // Face along the caster's yaw.
        root.setRotY(-hammer.m_146908_() * Mth.f_14362_);

        float pitch; // shaft tilt about X (radians)
        float scale; // whole-model scale
        if (tick < HolyHammerEntity.APPEAR_TICKS) {
            // Grow in at the raised angle.
            pitch = RAISED;
            scale = Math.max(0.05F, tick / HolyHammerEntity.APPEAR_TICKS);
        } else if (tick < HolyHammerEntity.IMPACT_TICK) {
            // Swing from the raised angle down to the impact pitch.
            float t = (tick - HolyHammerEntity.APPEAR_TICKS)
                / (HolyHammerEntity.IMPACT_TICK - HolyHammerEntity.APPEAR_TICKS);
            t = t * t * t; // accelerate into the slam rather than coast, for weight
            pitch = RAISED + (hammer.getImpactPitch() - RAISED) * t;
            scale = 1.0F;
        } else {
            // Landed: hold, then shrink away over the final stretch.
            pitch = hammer.getImpactPitch();
            scale = tick < FADE_START ? 1.0F
                : Math.max(0.0F, 1.0F - (tick - FADE_START) / (HolyHammerEntity.LIFETIME - FADE_START));
        }

        shaft.setRotX(pitch);
        shaft.setScaleX(scale);
        shaft.setScaleY(scale);
        shaft.setScaleZ(scale);
    }
}
