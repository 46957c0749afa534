// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.GeoBone, only the members this mod calls.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
