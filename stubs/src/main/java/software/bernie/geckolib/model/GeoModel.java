// Stand-in for GeckoLib: software.bernie.geckolib.model.GeoModel, only the members this mod calls.
package software.bernie.geckolib.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

/** Names the resources of an animatable; bakes bone lists and runs the controllers each frame. */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private final Map<ResourceLocation, BakedGeoModel> bakedModels = new HashMap<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.m_110458_(texture);
    }

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // The model is loaded and cached per GeoModel here, while GeckoLib reads baked models from
        // its resource-reload cache.
        BakedGeoModel model = bakedModels.computeIfAbsent(location,
                l -> BakedGeoModel.load(l.m_135827_(), l.m_135815_()));
        if (model != currentModel) {
            currentModel = model;
            processor.setActiveModel(model.bonesByName());
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable((GeoBone) processor.getBone(name));
    }

    /** Runs every controller of the instance on this state, then the model's own per-frame hook. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState);
        }
        // No keyframes reach the bones here, so bone values persist between frames; GeckoLib
        // applies the keyframes first and eases bones that no animation moved back to their
        // initial pose.
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
