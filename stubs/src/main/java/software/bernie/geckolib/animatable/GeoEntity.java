// Stand-in for GeckoLib: software.bernie.geckolib.animatable.GeoEntity, only the members this mod calls.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }

    /** Starts a triggerable animation on this entity's own manager (no client/server relay here). */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                .tryTriggerAnimation(controllerName, animName);
    }
}
