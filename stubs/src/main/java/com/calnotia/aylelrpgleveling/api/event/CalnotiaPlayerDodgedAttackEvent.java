// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerDodgedAttackEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/** A player dodged an attack (the attacker may be unknown). */
public class CalnotiaPlayerDodgedAttackEvent extends Event {
    private final ServerPlayer player;
    @Nullable
    private final LivingEntity attacker;

    public CalnotiaPlayerDodgedAttackEvent(ServerPlayer player, @Nullable LivingEntity attacker) {
        this.player = player;
        this.attacker = attacker;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Nullable
    public LivingEntity getAttacker() {
        return attacker;
    }
}
