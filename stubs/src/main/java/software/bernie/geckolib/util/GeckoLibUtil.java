// Stand-in for GeckoLib: software.bernie.geckolib.util.GeckoLibUtil, only the members this mod calls.
package software.bernie.geckolib.util;

public class GeckoLibUtil {
}
