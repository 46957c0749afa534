// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.AnimatableManager, only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimatableManager<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
