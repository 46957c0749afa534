// Stand-in for GeckoLib: software.bernie.geckolib.renderer.layer.GeoRenderLayer, only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
