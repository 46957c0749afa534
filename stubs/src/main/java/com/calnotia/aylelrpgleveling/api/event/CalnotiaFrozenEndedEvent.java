// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaFrozenEndedEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** An entity's freeze ran out. */
public class CalnotiaFrozenEndedEvent extends Event {
    private final LivingEntity entity;

    public CalnotiaFrozenEndedEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }
}
