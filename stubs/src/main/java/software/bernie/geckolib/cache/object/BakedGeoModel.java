// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.BakedGeoModel, only the members this mod calls.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
