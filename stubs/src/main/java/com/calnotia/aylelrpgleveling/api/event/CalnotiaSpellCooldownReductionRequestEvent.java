// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaSpellCooldownReductionRequestEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Asks the spell mods to shorten the player's running cooldowns by a percent of their full length. */
public class CalnotiaSpellCooldownReductionRequestEvent extends Event {
    private final ServerPlayer player;
    private final double percentOfFullCooldown;

    public CalnotiaSpellCooldownReductionRequestEvent(ServerPlayer player, double percentOfFullCooldown) {
        this.player = player;
        this.percentOfFullCooldown = percentOfFullCooldown;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public double getPercentOfFullCooldown() {
        return percentOfFullCooldown;
    }
}
