/*
 * Builds one entry per learned spell from PlayerSpellData on the server and sends the list to the
 * client. There, handle passes it to ClientPacketHandlers.handleSyncLearned on the main thread.
 * The constructor converts each absolute cooldown expiry into ticks left relative to the given
 * game time, so the client needs no shared clock. encode writes a count and then each entry's four
 * fields in order, and decode reads them back the same way.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> owning client: every learned spell with its level, xp and cooldown state.
 *  Remaining cooldown is sent as ticks left rather than an absolute game time; -1 means
 *  the spell's effect is currently active. */
public class SyncLearnedSpellsPacket {

    /** One learned spell's client-facing state. cooldownRemainingTicks: 0 = ready, -1 = effect
     *  currently active, anything else = ticks left. */
    public record Entry(String spellId, int level, double xp, int cooldownRemainingTicks) {
    }

    private final List<Entry> entries;

    public SyncLearnedSpellsPacket(PlayerSpellData data, long gameTime) {
        this.entries = new ArrayList<>(data.getLearnedSpells().size());
        for (String spellId : data.getLearnedSpells()) {
            // An active effect takes precedence and yields -1. Otherwise expiry minus game time is
            // clamped to 0 below and Integer.MAX_VALUE above before the cast. For example, expiry
            // 1200 at time 1000 gives 200, and at time 1500 gives 0, meaning ready.
            int remaining = data.isEffectActive(spellId) ? -1
                    : (int) Math.min(Integer.MAX_VALUE, Math.max(0, data.getCooldownExpiry(spellId) - gameTime));
            entries.add(new Entry(spellId, data.getLevel(spellId), data.getXp(spellId), remaining));
        }
    }

    private SyncLearnedSpellsPacket(List<Entry> entries) {
        this.entries = entries;
    }

    public static void encode(SyncLearnedSpellsPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entries.size());
        for (Entry e : packet.entries) {
            buf.m_130070_(e.spellId());
            buf.m_130130_(e.level());
            buf.writeDouble(e.xp());
            buf.m_130130_(e.cooldownRemainingTicks());
        }
    }

    public static SyncLearnedSpellsPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The initial capacity is capped at 256, so a large count read from the buffer does not
        // preallocate a huge list; the loop still reads all count entries.
        List<Entry> entries = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(buf.m_130277_(), buf.m_130242_(), buf.readDouble(), buf.m_130242_()));
        }
        return new SyncLearnedSpellsPacket(entries);
    }

    public static void handle(SyncLearnedSpellsPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSyncLearned(packet.entries)));
        ctx.get().setPacketHandled(true);
    }
}
