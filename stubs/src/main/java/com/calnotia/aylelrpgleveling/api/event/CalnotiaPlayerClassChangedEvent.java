// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaPlayerClassChangedEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** A player's active class card changed (ids may be null for "no class"). */
public class CalnotiaPlayerClassChangedEvent extends Event {
    private final ServerPlayer player;
    @Nullable
    private final String oldClassId;
    @Nullable
    private final String newClassId;

    public CalnotiaPlayerClassChangedEvent(ServerPlayer player, @Nullable String oldClassId, @Nullable String newClassId) {
        this.player = player;
        this.oldClassId = oldClassId;
        this.newClassId = newClassId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Nullable
    public String getOldClassId() {
        return oldClassId;
    }

    @Nullable
    public String getNewClassId() {
        return newClassId;
    }
}
