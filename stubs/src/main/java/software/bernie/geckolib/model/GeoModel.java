// Stand-in for GeckoLib: software.bernie.geckolib.model.GeoModel, only the members this mod calls.
package software.bernie.geckolib.model;

public abstract class GeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
