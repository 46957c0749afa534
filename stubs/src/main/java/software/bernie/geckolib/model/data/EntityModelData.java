// Stand-in for GeckoLib: software.bernie.geckolib.model.data.EntityModelData, only the members this mod calls.
package software.bernie.geckolib.model.data;

/** Head angles in degrees, relative to the body. */
public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
