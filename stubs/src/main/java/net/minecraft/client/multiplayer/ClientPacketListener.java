// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.ClientPacketListener, only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection; keeps the tab list the host fills as players join and leave. */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    /** getPlayerInfo */
    public PlayerInfo m_104949_(UUID id) {
        return playerInfo.get(id);
    }
}
