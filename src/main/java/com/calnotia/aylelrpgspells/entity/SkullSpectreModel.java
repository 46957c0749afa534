/*
 * Binds the skull spectre to its geometry, texture and animation resources in the aylelrpgspells
 * namespace. The pose comes from the idle animation alone.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model binding for the skull spectre. */
public class SkullSpectreModel extends GeoModel<SkullSpectreEntity> {
    private static final ResourceLocation GEO = rl("geo/skull_spectre.geo.json");
    private static final ResourceLocation TEX = rl("textures/entity/skull_spectre.png");
    private static final ResourceLocation ANIM = rl("animations/skull_spectre.animation.json");

    @Override public ResourceLocation getModelResource(SkullSpectreEntity e) { return GEO; }
    @Override public ResourceLocation getTextureResource(SkullSpectreEntity e) { return TEX; }
    @Override public ResourceLocation getAnimationResource(SkullSpectreEntity e) { return ANIM; }

    private static ResourceLocation rl(String path) {
        return new ResourceLocation("aylelrpgspells", path);
    }
}
