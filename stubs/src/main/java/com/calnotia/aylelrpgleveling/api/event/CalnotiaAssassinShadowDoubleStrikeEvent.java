// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaAssassinShadowDoubleStrikeEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** An Assassin's shadow strikes the target a second time. */
public class CalnotiaAssassinShadowDoubleStrikeEvent extends Event {
    private final ServerPlayer player;
    private final LivingEntity target;

    public CalnotiaAssassinShadowDoubleStrikeEvent(ServerPlayer player, LivingEntity target) {
        this.player = player;
        this.target = target;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public LivingEntity getTarget() {
        return target;
    }
}
