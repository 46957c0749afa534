// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.AnimationProcessor, only the members this mod calls.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** The bones of the model last baked for a GeoModel, by name. */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    public void setActiveModel(Map<String, ? extends CoreGeoBone> modelBones) {
        bones.clear();
        bones.putAll(modelBones);
    }

    public CoreGeoBone getBone(String boneName) {
        return bones.get(boneName);
    }
}
