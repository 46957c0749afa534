/*
 * Carries one page of ranking entries, the selected view key, all view keys and the page counters
 * to the client. There, handle forwards them to ClientPacketHandlers.handleSpellRanking on the
 * main thread. The public constructor unpacks a SpellRankingData.Page, and decode uses the private
 * one with the values it reads. On the wire the order is view key, view key list, entry list, then
 * page, totalPages and totalEntries, and encode and decode must keep it identical.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.calnotia.aylelrpgspells.data.SpellRankingData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> requesting client: one page of a ranking view, together with the keys of all
 *  available views. */
public class SyncSpellRankingPacket {

    private final String viewKey;
    private final List<String> viewKeys;
    private final List<SpellRankingData.Entry> entries;
    private final int page;
    private final int totalPages;
    private final int totalEntries;

    public SyncSpellRankingPacket(String viewKey, List<String> viewKeys, SpellRankingData.Page result) {
        this(viewKey, viewKeys, result.entries(), result.page(), result.totalPages(), result.totalEntries());
    }

    private SyncSpellRankingPacket(String viewKey, List<String> viewKeys,
                                   List<SpellRankingData.Entry> entries,
                                   int page, int totalPages, int totalEntries) {
        this.viewKey = viewKey;
        this.viewKeys = viewKeys;
        this.entries = entries;
        this.page = page;
        this.totalPages = totalPages;
        this.totalEntries = totalEntries;
    }

    public static void encode(SyncSpellRankingPacket p, FriendlyByteBuf buf) {
        // Every string in this packet uses 64 as its bound in both encode and decode, so view
        // keys, player names and spell ids share that limit.
        buf.m_130072_(p.viewKey, 64);
        buf.writeInt(p.viewKeys.size());
        for (String key : p.viewKeys) {
            buf.m_130072_(key, 64);
        }
        buf.writeInt(p.entries.size());
        for (SpellRankingData.Entry e : p.entries) {
            // Each entry goes out as player name, spell id, level and rank, the same order in
            // which decode reads them and passes them to the Entry constructor.
            buf.m_130072_(e.playerName(), 64);
            buf.m_130072_(e.spellId(), 64);
            buf.writeInt(e.level());
            buf.writeInt(e.rank());
        }
        buf.writeInt(p.page);
        buf.writeInt(p.totalPages);
        buf.writeInt(p.totalEntries);
    }

    public static SyncSpellRankingPacket decode(FriendlyByteBuf buf) {
        String viewKey = buf.m_130136_(64);
        // A negative count reads as zero. List capacities are capped at 1024 views and 4096
        // entries, but this does not limit how many items the loops read.
        int viewCount = Math.max(0, buf.readInt());
        List<String> views = new ArrayList<>(Math.min(viewCount, 1024));
        for (int i = 0; i < viewCount; i++) {
            views.add(buf.m_130136_(64));
        }
        int count = Math.max(0, buf.readInt());
        List<SpellRankingData.Entry> entries = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            entries.add(new SpellRankingData.Entry(
                    buf.m_130136_(64), buf.m_130136_(64), buf.readInt(), buf.readInt()));
        }
        // Java evaluates arguments left to right, so the three trailing ints are read as page,
        // totalPages and totalEntries, matching the order encode writes them after the lists.
        return new SyncSpellRankingPacket(viewKey, views, entries,
                buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(SyncSpellRankingPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSpellRanking(
                        p.viewKey, p.viewKeys, p.entries, p.page, p.totalPages, p.totalEntries)));
        ctx.get().setPacketHandled(true);
    }
}
