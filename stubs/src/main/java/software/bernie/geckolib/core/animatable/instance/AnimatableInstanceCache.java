// Stand-in for GeckoLib: software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache, only the members this mod calls.
package software.bernie.geckolib.core.animatable.instance;

public class AnimatableInstanceCache {
}
