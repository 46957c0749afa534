// Stand-in for GeckoLib: software.bernie.geckolib.core.object.DataTicket, only the members this mod calls.
package software.bernie.geckolib.core.object;

/** A typed key for extra data carried by an AnimationState. */
public record DataTicket<D>(String id, Class<? extends D> objectType) {
}
