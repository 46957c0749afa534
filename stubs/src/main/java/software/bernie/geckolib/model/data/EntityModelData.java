// Stand-in for GeckoLib: software.bernie.geckolib.model.data.EntityModelData, only the members this mod calls.
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
