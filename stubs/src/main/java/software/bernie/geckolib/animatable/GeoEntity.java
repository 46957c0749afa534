// Stand-in for GeckoLib: software.bernie.geckolib.animatable.GeoEntity, only the members this mod calls.
package software.bernie.geckolib.animatable;

public interface GeoEntity {
}
