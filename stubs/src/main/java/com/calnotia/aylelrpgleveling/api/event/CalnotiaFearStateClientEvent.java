// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaFearStateClientEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** Client side: an entity's fear state arrived (remaining ticks, 0 when it ended). */
public class CalnotiaFearStateClientEvent extends Event {
    private final Entity entity;
    private final int ticks;

    public CalnotiaFearStateClientEvent(Entity entity, int ticks) {
        this.entity = entity;
        this.ticks = ticks;
    }

    public Entity getEntity() {
        return entity;
    }

    public int getTicks() {
        return ticks;
    }
}
