/*
 * Client-only renderer for EarthWallEntity that produces no visible output. m_5523_ rejects the
 * entity in every frustum check, and the constructor sets f_114477_ to zero. m_5478_ still returns
 * a fixed white texture path in the minecraft namespace.
 */
package com.calnotia.aylelrpgspells.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The wall is invisible; this renderer draws nothing and casts no shadow.
 */
@OnlyIn(Dist.CLIENT)
public class EarthWallRenderer extends EntityRenderer<EarthWallEntity> {

    public EarthWallRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(EarthWallEntity entity, Frustum frustum, double x, double y, double z) {
        return false;
    }

    @Override
    public ResourceLocation m_5478_(EarthWallEntity entity) {
        return new ResourceLocation("minecraft", "textures/misc/white.png");
    }
}
