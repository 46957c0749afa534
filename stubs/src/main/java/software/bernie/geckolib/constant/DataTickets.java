// Stand-in for GeckoLib: software.bernie.geckolib.constant.DataTickets, only the members this mod calls.
package software.bernie.geckolib.constant;

public class DataTickets {
}
