// Stand-in for GeckoLib: software.bernie.geckolib.core.animatable.model.CoreGeoBone, only the members this mod calls.
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
}
