// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.AnimationController, only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
