// Stand-in for GeckoLib: software.bernie.geckolib.core.object.Color, only the members this mod calls.
package software.bernie.geckolib.core.object;

public class Color {
}
