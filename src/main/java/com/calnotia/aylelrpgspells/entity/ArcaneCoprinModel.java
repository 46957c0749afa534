/*
 * Supplies fixed geometry, texture and animation resources for the coprin and, each frame,
 * overrides the root and cap bones with procedural scale, position and rotation.
 * setCustomAnimations picks exactly one state in priority order: held display, pop (mode 1),
 * before landing (negative planted age), the landing squash, then standing. It computes growY,
 * growXZ, sway and jitterX for that state, then writes all of them to the bones at the end, so
 * every frame overwrites whatever the previous frame set. Timing comes from the entity's tick
 * counter plus the partial tick, its planted age and the spell definition's inflate ticks.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.spell.builtin.ArcaneCoprinSpellDefinition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the Arcane Coprin. {@link #setCustomAnimations} adds a
 * procedural layer on top of the bones:
 *
 * <ul>
 *   <li>{@code root} — yaw spin plus the per-phase growth, squash and pop
 *       scales.</li>
 *   <li>{@code cap} — a gentle, desynced per-mushroom sway while standing.</li>
 * </ul>
 */
public class ArcaneCoprinModel extends GeoModel<ArcaneCoprinEntity> {

    private static final ResourceLocation GEO = rl("geo/arcane_coprin.geo.json");
    private static final ResourceLocation TEX = rl("textures/entity/arcane_coprin.png");
    private static final ResourceLocation ANIM = rl("animations/arcane_coprin.animation.json");

    @Override
    public ResourceLocation getModelResource(ArcaneCoprinEntity animatable) { return GEO; }

    @Override
    public ResourceLocation getTextureResource(ArcaneCoprinEntity animatable) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(ArcaneCoprinEntity animatable) { return ANIM; }

    @Override
    public void setCustomAnimations(ArcaneCoprinEntity coprin, long instanceId, AnimationState<ArcaneCoprinEntity> state) {
        CoreGeoBone root = this.getAnimationProcessor().getBone("root");
        CoreGeoBone cap = this.getAnimationProcessor().getBone("cap");
        // Without a root bone there is nothing to drive, so the method returns before touching the
        // cap as well.
        if (root == null) return;

        float ticks = coprin.f_19797_ + state.getPartialTick();
        // Per-mushroom phase offset: the remainder mod 7 picks one of seven steps of 0.9 (0 to
        // 5.4), so neighbouring mushrooms bob and sway out of step.
        float seed = (coprin.m_19879_() % 7) * 0.9f;
        float growY = 1.0f, growXZ = 1.0f, sway = 0f, jitterX = 0f;

        // A negative planted age means the coprin has not landed yet; the branches below split on
        // 0 and 6.
        float deployed = coprin.getPlantedAge(state.getPartialTick());
        if (coprin.isHeldDisplay()) {
            // Held display: full size, no pop, no sway.
            growY = 1f; growXZ = 1f; sway = 0f;
        } else if (coprin.getMode() == 1) {
            // Pop: eased expand over the inflate time with a growing shake,
            // then gone.
            final float pT = ArcaneCoprinSpellDefinition.INSTANCE.getInflateTicks();
            // Once the tick count reaches the inflate time, both scales become zero and the model
            // is no longer visible.
            if (ticks >= pT) { growY = 0f; growXZ = 0f; }
            else {
                // q runs from 0 to 1 over the inflate time and s eases it as 3q² − 2q³; at q =
                // 0.5, s = 0.5, giving height 1.30 and width 1.225.
                float q = ticks / pT, s = q * q * (3f - 2f * q);
                growY = 1.0f + 0.60f * s; growXZ = 1.0f + 0.45f * s;
                // The shake amplitude grows with q, reaching 0.5 on X just before the pop.
                jitterX = Mth.m_14031_(ticks * 4.5f) * 0.5f * q;
            }
        } else if (deployed < 0f) {
            // Before landing: grow linearly from 40 % to full size over the fall.
            float ft = coprin.getLandingTick();
            // A landing tick of zero or less skips the ramp and shows full size, so there is no
            // divide by zero; the clamp stops late frames going past 1. Landing tick 20 at tick 10
            // gives t = 0.5 and scale 0.70.
            float t = ft > 0f ? Mth.m_14036_(ticks / ft, 0f, 1f) : 1f;
            growY = 0.40f + 0.60f * t;
            growXZ = growY;
        } else if (deployed < 6f) {
            // Landing squash over 6 ticks: shorter and wider, then back.
            float t = deployed / 6f;
            // At full squash (1) the model is 0.78 tall and 1.12 wide.
            float squash = Mth.m_14031_(t * 3.1415927f);
            growY = 1.0f - 0.22f * squash;
            growXZ = 1.0f + 0.12f * squash;
        } else {
            // Standing: gentle breathing bob, Y and XZ in opposition.
            float b = Mth.m_14031_(ticks * 0.13f + seed);
            // Height and width move in opposition: at b = 1 the height is 1.045 and the width
            // 0.975.
            growY = 1.0f + 0.045f * b;
            growXZ = 1.0f - 0.025f * b;
            // gentle cap sway (per-mushroom desync) while standing
            sway = Mth.m_14031_(ticks * 0.065f + seed) * 0.04f;
        }

        // Apply: yaw spin, scale to the growth above, and — in the pop — a tiny shake.
        root.setRotY(-coprin.m_146908_() * 0.017453292f);
        // X and Z share one factor, so the footprint scales evenly.
        root.setScaleX(growXZ);
        root.setScaleY(growY);
        root.setScaleZ(growXZ);
        // jitterX is non-zero only in the pop branch, so other states set the position back to 0.
        root.setPosX(jitterX);
        // The cap bone is optional; only the sway depends on it.
        if (cap != null) cap.setRotZ(sway);
    }

    /**
     * All three resources resolve under the aylelrpgspells namespace.
     */
    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }

}
