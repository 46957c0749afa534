// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaStealthActionFailedEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** A thief's stealth action (pickpocket, poisoning) was noticed by its target. */
public class CalnotiaStealthActionFailedEvent extends Event {
    public enum Action { PICKPOCKET, POISON }

    private final ServerPlayer thief;
    private final LivingEntity target;
    private final Action action;

    public CalnotiaStealthActionFailedEvent(ServerPlayer thief, LivingEntity target, Action action) {
        this.thief = thief;
        this.target = target;
        this.action = action;
    }

    public ServerPlayer getThief() {
        return thief;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public Action getAction() {
        return action;
    }
}
