// Stand-in for GeckoLib: software.bernie.geckolib.renderer.GeoRenderer, only the members this mod calls.
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T> {
}
