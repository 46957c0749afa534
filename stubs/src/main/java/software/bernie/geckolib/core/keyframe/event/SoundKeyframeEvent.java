// Stand-in for GeckoLib: software.bernie.geckolib.core.keyframe.event.SoundKeyframeEvent, only the members this mod calls.
package software.bernie.geckolib.core.keyframe.event;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.keyframe.event.data.SoundKeyframeData;

/** A sound keyframe reached by an animation (none are loaded in this stand-in). */
public class SoundKeyframeEvent<T extends GeoAnimatable> {
    private final T animatable;
    private final SoundKeyframeData keyframeData;

    public SoundKeyframeEvent(T animatable, SoundKeyframeData keyframeData) {
        this.animatable = animatable;
        this.keyframeData = keyframeData;
    }

    public T getAnimatable() {
        return animatable;
    }

    public SoundKeyframeData getKeyframeData() {
        return keyframeData;
    }
}
