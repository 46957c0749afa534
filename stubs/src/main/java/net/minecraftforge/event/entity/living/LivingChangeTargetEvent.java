// Stand-in for Forge: net.minecraftforge.event.entity.living.LivingChangeTargetEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** Posted by Mob.setTarget; cancelling keeps the old target. */
@net.minecraftforge.eventbus.api.Cancelable
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity livingEntity, @Nullable LivingEntity originalTarget) {
        super(livingEntity);
        this.newTarget = originalTarget;
    }

    @Nullable
    public LivingEntity getNewTarget() {
        return newTarget;
    }
}
