/*
 * Binds the spell master to fixed geometry, texture and animation resources in the aylelrpgspells
 * namespace, and adds head turning on top of the animation. Each frame, setCustomAnimations does
 * nothing while either scene reports itself playing at the partial tick. Otherwise it reads that
 * frame's entity model data and writes bounded pitch and yaw, in radians, into the bone named
 * head.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/** GeckoLib model + animation binding for the spell master. Loads the
 *  geometry, texture, and animation file at the paths below. */
public class SpellMasterModel extends GeoModel<SpellMasterEntity> {
    private static final ResourceLocation GEO = rl("geo/spell_master.geo.json");
    private static final ResourceLocation TEX = rl("textures/entity/spell_master.png");
    private static final ResourceLocation ANIM = rl("animations/spell_master.animation.json");

    // Limit how far the head can turn vertically.
    private static final float MAX_PITCH_UP   = 15.0f;
    /**
     * The bounds are degrees and uneven: pitch is bounded between the negated MAX_PITCH_UP and
     * MAX_PITCH_DOWN, so -15 to 8.
     */
    private static final float MAX_PITCH_DOWN = 8.0f;
    // Limit how far the head can turn horizontally.
    private static final float MAX_YAW = 50.0f;

    @Override public ResourceLocation getModelResource(SpellMasterEntity e) { return GEO; }
    @Override public ResourceLocation getTextureResource(SpellMasterEntity e) { return TEX; }
    @Override public ResourceLocation getAnimationResource(SpellMasterEntity e) { return ANIM; }

    @Override
    public void setCustomAnimations(SpellMasterEntity animatable, long instanceId, AnimationState<SpellMasterEntity> state) {
        // While a scene plays, leave the head to the animation.
        if (animatable.isTransmuteScenePlaying(state.getPartialTick())) return;
        if (animatable.isActionScenePlaying(state.getPartialTick())) return;

        CoreGeoBone head = this.getAnimationProcessor().getBone("head");
        // A geometry with no bone named head leaves the model as the animation posed it.
        if (head == null) return;

        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;

        // Multiplying by 0.017453292 (pi/180) turns degrees into radians, so a headPitch of 30
        // bounded to 8 becomes about 0.14.
        head.setRotX(Mth.m_14036_(data.headPitch(), -MAX_PITCH_UP, MAX_PITCH_DOWN) * 0.017453292F);
        // Yaw is symmetric, so a netHeadYaw of -70 ends at -50 degrees, about -0.87 radians.
        head.setRotY(Mth.m_14036_(data.netHeadYaw(), -MAX_YAW, MAX_YAW) * 0.017453292F);
    }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }
}
