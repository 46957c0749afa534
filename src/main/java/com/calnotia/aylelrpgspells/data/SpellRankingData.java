/*
 * Keeps a server-wide ranking of spell levels in saved world data. For each player UUID it holds
 * the highest level reached per spell, the game time that level was reached, and a last known
 * name. Entries come from recordSpell during play, from replaying a player's learned spells at
 * each login, and once per world from a scan of stored player files at server start. getPage
 * flattens all entries into rows, sorts them, and returns one clamped page with ranks across the
 * whole list. load and m_7176_ turn the maps into a list of per-player compound tags and back.
 */
package com.calnotia.aylelrpgspells.data;

import com.calnotia.aylelrpgspells.CalnotiaRPGSpells;
import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.mojang.authlib.GameProfile;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class SpellRankingData extends SavedData {

    private static final String DATA_NAME = "aylelrpgspells_spell_ranking";

    public static final String KEY_GENERAL = "general";

    /**
     * One flattened ranking row: a player's level in one spell, plus the time used to break ties.
     */
    private record Sortable(String name, String spellId, int level, long reachedAt) {}

    /**
     * Negating the level sorts from high to low. Equal levels rank the earlier reach time first,
     * then the name ignoring case. Backfilled entries carry time 0, so they rank ahead of live
     * entries at the same level.
     */
    private static final Comparator<Sortable> ORDER =
            Comparator.<Sortable>comparingInt(s -> -s.level)
                    .thenComparingLong(Sortable::reachedAt)
                    .thenComparing(Sortable::name, String.CASE_INSENSITIVE_ORDER);

    private final Map<UUID, Map<String, Integer>> levels = new HashMap<>();

    private final Map<UUID, Map<String, Long>> reachedAt = new HashMap<>();

    /**
     * Names are stored apart from levels, and removePlayer does not remove them.
     */
    private final Map<UUID, String> names = new HashMap<>();

    /**
     * Saved with the data, so the player-file scan runs only once per world.
     */
    private boolean backfillDone = false;

    public void record(UUID uuid, String name, String spellId, int level, long gameTime) {
        // Null UUIDs, null or empty spell ids and levels of zero or below are ignored.
        if (uuid == null || spellId == null || spellId.isEmpty() || level <= 0) return;
        boolean changed = updateName(uuid, name);
        Map<String, Integer> byPlayer = levels.computeIfAbsent(uuid, k -> new HashMap<>());
        // Only a strictly higher level replaces the stored one, so the time records when the
        // current top level was first reached. Level 3 at time 100, then 3 at 500, keeps 100; a
        // later 4 at 600 stores 4 and 600.
        if (level > byPlayer.getOrDefault(spellId, 0)) {
            byPlayer.put(spellId, level);
            reachedAt.computeIfAbsent(uuid, k -> new HashMap<>()).put(spellId, gameTime);
            changed = true;
        }
        // m_77762_ is called only when a name or level actually changed.
        if (changed) m_77762_();
    }

    private boolean updateName(UUID uuid, String name) {
        // Returns true only for a non-empty name that differs from the stored one.
        if (name == null || name.isEmpty() || name.equals(names.get(uuid))) return false;
        names.put(uuid, name);
        return true;
    }

    public boolean removePlayer(UUID uuid) {
        // m_77762_ is called only if the player had level entries; the stored name is kept.
        boolean present = levels.remove(uuid) != null;
        reachedAt.remove(uuid);
        if (present) m_77762_();
        return present;
    }

    public Page getPage(String viewKey, int page, int pageSize) {
        boolean general = KEY_GENERAL.equals(viewKey);
        List<Sortable> rows = new ArrayList<>();

        for (Map.Entry<UUID, Map<String, Integer>> byPlayer : levels.entrySet()) {
            UUID uuid = byPlayer.getKey();
            // Players with no stored name are shown by their UUID string.
            String name = names.getOrDefault(uuid, uuid.toString());
            Map<String, Long> times = reachedAt.getOrDefault(uuid, Map.of());
            for (Map.Entry<String, Integer> e : byPlayer.getValue().entrySet()) {
                // Spells that SpellRegistry no longer knows, and non-positive levels, are left out
                // of every view.
                if (e.getValue() <= 0 || !SpellRegistry.isKnown(e.getKey())) continue;
                // Any view key other than KEY_GENERAL is treated as a spell id and filters rows to
                // that spell.
                if (!general && !viewKey.equals(e.getKey())) continue;
                rows.add(new Sortable(name, e.getKey(), e.getValue(),
                        times.getOrDefault(e.getKey(), 0L)));
            }
        }

        rows.sort(ORDER);

        int total = rows.size();
        // A page size of zero or below returns all rows as one page.
        int size = pageSize <= 0 ? Math.max(1, total) : pageSize;
        // Ceiling division with at least one page: 25 rows at size 10 give 3 pages, and 0 rows
        // give 1.
        int totalPages = Math.max(1, (total + size - 1) / size);
        // Out-of-range page numbers are clamped, so requesting page 5 of 3 returns page 2, rows 20
        // to 24.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        int from = safePage * size;
        int to = Math.min(from + size, total);
        List<Entry> entries = new ArrayList<>(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            Sortable s = rows.get(i);
            // The rank is the row's position in the whole sorted list plus one, so tied rows still
            // get distinct ranks.
            entries.add(new Entry(s.name, s.spellId, s.level, i + 1));
        }
        return new Page(entries, safePage, totalPages, total);
    }

    public record Entry(String playerName, String spellId, int level, int rank) {}

    public record Page(List<Entry> entries, int page, int totalPages, int totalEntries) {}

    public static SpellRankingData get(MinecraftServer server) {
        // The load method parses stored data under DATA_NAME, and the no-argument constructor
        // supplies fresh data when none exists.
        return server.m_129783_().m_8895_().m_164861_(SpellRankingData::load, SpellRankingData::new, DATA_NAME);
    }

    public static void recordSpell(ServerPlayer player, String spellId, int level) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        get(server).record(player.m_20148_(), player.m_36316_().getName(), spellId, level,
                server.m_129783_().m_46467_());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        SpellRankingData data = get(server);
        long now = server.m_129783_().m_46467_();
        String name = player.m_36316_().getName();
        // Every learned spell is replayed with the current time. Because record keeps only higher
        // levels, existing times survive unless the level rose since the last record.
        player.getCapability(PlayerSpellCapability.SPELL_DATA).ifPresent(capability -> {
            PlayerSpellData spells = (PlayerSpellData) capability;
            for (String spellId : spells.getLearnedSpells()) {
                data.record(player.m_20148_(), name, spellId, spells.getLevel(spellId), now);
            }
        });
        // Keeps the name current even when no capability is present or no spell was recorded.
        if (data.updateName(player.m_20148_(), name)) {
            data.m_77762_();
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        SpellRankingData data = get(server);
        // After one completed scan, later server starts skip the player-file scan entirely.
        if (data.backfillDone) return;

        Path dir = server.m_129843_(LevelResource.f_78176_);
        String capKey = PlayerSpellCapability.ID.toString();
        int players = 0;

        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.dat")) {
                for (Path file : files) {
                    String fileName = file.getFileName().toString();
                    UUID uuid;
                    try {
                        // The file name minus the ".dat" suffix must parse as a UUID; other files
                        // are skipped.
                        uuid = UUID.fromString(fileName.substring(0, fileName.length() - 4));
                    } catch (IllegalArgumentException notAPlayer) {
                        continue;
                    }
                    try {
                        CompoundTag root = NbtIo.m_128937_(file.toFile());
                        // Files without spell capability data are skipped and not counted as
                        // players.
                        CompoundTag spellTag = root.m_128469_("ForgeCaps").m_128469_(capKey);
                        if (spellTag.m_128456_()) continue;

                        PlayerSpellData spells = new PlayerSpellData();
                        spells.load(spellTag);

                        String name = "";
                        // Without a profile cache, or without a cached profile, the name stays
                        // empty, and updateName ignores it.
                        if (server.m_129927_() != null) {
                            name = server.m_129927_().m_11002_(uuid).map(GameProfile::getName).orElse("");
                        }
                        for (String spellId : spells.getLearnedSpells()) {
                            int level = spells.getLevel(spellId);
                            // Backfilled levels get time 0 because their real reach time is not
                            // known here.
                            data.record(uuid, name, spellId, level, 0L);
                        }
                        players++;
                    } catch (Exception unreadable) {
                        CalnotiaRPGSpells.LOGGER.warn("[Spells] Archives : sauvegarde illisible {}", fileName);
                    }
                }
            } catch (Exception e) {
                // Returning here leaves backfillDone false, so the scan runs again on the next
                // start. Entries recorded before the failure stay.
                CalnotiaRPGSpells.LOGGER.error("[Spells] Archives : lecture de playerdata impossible", e);
                return;
            }
        }

        // Also reached when the directory does not exist, so the scan is then marked done with no
        // players.
        data.backfillDone = true;
        data.m_77762_();
        CalnotiaRPGSpells.LOGGER.info("[Spells] Archives : {} joueur(s) repris des sauvegardes.", players);
    }

    public static SpellRankingData load(CompoundTag tag) {
        SpellRankingData data = new SpellRankingData();
        data.backfillDone = tag.m_128471_("backfillDone");
        // 10 = compound tag type
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag p = players.m_128728_(i);
            // Player entries without a UUID are dropped.
            if (!p.m_128403_("uuid")) continue;
            UUID uuid = p.m_128342_("uuid");
            String name = p.m_128461_("name");
            if (!name.isEmpty()) data.names.put(uuid, name);
            CompoundTag lv = p.m_128469_("levels");
            CompoundTag at = p.m_128469_("reachedAt");
            Map<String, Integer> byPlayer = new HashMap<>();
            Map<String, Long> times = new HashMap<>();
            // Reach times are read only for spells that have a stored level.
            for (String spellId : lv.m_128431_()) {
                byPlayer.put(spellId, lv.m_128451_(spellId));
                times.put(spellId, at.m_128454_(spellId));
            }
            data.levels.put(uuid, byPlayer);
            data.reachedAt.put(uuid, times);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("backfillDone", backfillDone);
        // Only players with level entries are written, so a name with no levels is not saved.
        Set<UUID> all = new HashSet<>(levels.keySet());
        ListTag players = new ListTag();
        for (UUID uuid : all) {
            CompoundTag p = new CompoundTag();
            p.m_128362_("uuid", uuid);
            p.m_128359_("name", names.getOrDefault(uuid, ""));
            CompoundTag lv = new CompoundTag();
            CompoundTag at = new CompoundTag();
            Map<String, Long> times = reachedAt.getOrDefault(uuid, Map.of());
            for (Map.Entry<String, Integer> e : levels.get(uuid).entrySet()) {
                lv.m_128405_(e.getKey(), e.getValue());
                // A spell with no recorded time is saved with time 0.
                at.m_128356_(e.getKey(), times.getOrDefault(e.getKey(), 0L));
            }
            p.m_128365_("levels", lv);
            p.m_128365_("reachedAt", at);
            players.add(p);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}
