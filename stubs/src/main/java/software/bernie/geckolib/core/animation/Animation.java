// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.Animation, only the members this mod calls.
package software.bernie.geckolib.core.animation;

public class Animation {
}
