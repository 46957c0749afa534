// Stand-in for Minecraft: net.minecraft.server.players.PlayerList, only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

/** The players logged in to the server; the host adds them at login and removes them at logout. */
public class PlayerList {
    private final GameProfileCache profileCache;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(GameProfileCache profileCache) { this.profileCache = profileCache; }

    public List<ServerPlayer> m_11314_() { return players; }

    @Nullable public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    @Nullable public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Login: the player joins the list and its profile is remembered. */
    public void add(ServerPlayer player) {
        players.removeIf(p -> p.m_20148_().equals(player.m_20148_()));
        players.add(player);
        profileCache.add(player.m_36316_());
    }

    public void m_11286_(ServerPlayer player) { players.remove(player); }

    /** Makes the profile an operator (permission level 4). */
    public void m_5749_(GameProfile profile) { ops.add(profile.getId()); }
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }
}
