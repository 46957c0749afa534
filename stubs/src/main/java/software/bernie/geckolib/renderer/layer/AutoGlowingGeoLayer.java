// Stand-in for GeckoLib: software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer, only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Re-renders the model full-bright with the texture's "_glowmask" sibling. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Derives the glow texture by rewriting the path directly, for example "mob.png" becomes
     * "mob_glowmask.png", whereas GeckoLib builds its emissive texture from that file through its
     * AutoGlowingTexture class.
     */
    protected ResourceLocation getGlowTexture(T animatable) {
        ResourceLocation texture = getRenderer().getGeoModel().getTextureResource(animatable);
        return new ResourceLocation(texture.m_135827_(), texture.m_135815_().replace(".png", "_glowmask.png"));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
        RenderType emissive = RenderType.m_110488_(getGlowTexture(animatable));
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                bufferSource.m_6299_(emissive), partialTick, 15728640, packedOverlay, 1f, 1f, 1f, 1f);
    }
}
