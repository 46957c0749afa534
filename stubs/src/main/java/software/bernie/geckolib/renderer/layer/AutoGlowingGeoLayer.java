// Stand-in for GeckoLib: software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer, only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
}
