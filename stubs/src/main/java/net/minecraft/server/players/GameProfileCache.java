// Stand-in for Minecraft: net.minecraft.server.players.GameProfileCache, only the members this mod calls.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** Profiles of every player seen on this server. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byUuid = new HashMap<>();

    public void add(GameProfile profile) { byUuid.put(profile.getId(), profile); }

    public Optional<GameProfile> m_11002_(UUID uuid) { return Optional.ofNullable(byUuid.get(uuid)); }
}
