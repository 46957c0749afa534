/*
 * Keeps a client-side copy of per-spell slot counters. The server sends a spell id, a count and an
 * optional lifetime in ticks, and handle stores or removes the entry in a static map. clientCount
 * reads the entry back and drops it once its lifetime has passed. Each map value is a two-element
 * array holding the count and an expiry time in milliseconds, where an expiry of 0 means the entry
 * never expires.
 */
package com.calnotia.aylelrpgspells.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sincroniza o contador de um slot de magia para o cliente.
 */
public class SyncSpellSlotCounterPacket {

    private final String spellId;
    private final int count;
    private static final Map<String, long[]> CLIENT_COUNTERS = new HashMap<>();

    public SyncSpellSlotCounterPacket(String spellId, int count, int lifetimeTicks) {
        this.spellId = spellId;
        this.count = count;
        this.lifetimeTicks = lifetimeTicks;
    }

    private final int lifetimeTicks; // 0 = persistente

    public static void encode(SyncSpellSlotCounterPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.spellId, 64);
        buf.m_130130_(Math.max(0, packet.count));
        // Negative counts and lifetimes are clamped to 0 before writing. On arrival a count of 0
        // means removal, and a lifetime of 0 means the counter persists.
        buf.m_130130_(Math.max(0, packet.lifetimeTicks));
    }

    public static SyncSpellSlotCounterPacket decode(FriendlyByteBuf buf) {
        return new SyncSpellSlotCounterPacket(buf.m_130136_(64), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SyncSpellSlotCounterPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A non-positive count clears the entry instead of storing it, so clientCount falls
            // back to its default of 0.
            if (packet.count <= 0) {
                CLIENT_COUNTERS.remove(packet.spellId);
            } else {
                // Lifetime is converted at 50 ms per tick. For example, 100 ticks gives an expiry
                // 5000 ms after the packet is processed.
                long expires = packet.lifetimeTicks > 0
                        ? System.currentTimeMillis() + packet.lifetimeTicks * 50L
                        : 0L;
                CLIENT_COUNTERS.put(packet.spellId, new long[]{packet.count, expires});
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /** Contadores com tempo de vida expiram aqui tambem, mesmo sem
     * nova atualizacao do servidor. */
    public static int clientCount(String spellId) {
        long[] counter = CLIENT_COUNTERS.get(spellId);
        if (counter == null) return 0;
        // An expiry of 0 fails the first test, so persistent counters never time out here. Expired
        // entries are removed lazily on the first read after their deadline.
        if (counter[1] > 0 && System.currentTimeMillis() > counter[1]) {
            CLIENT_COUNTERS.remove(spellId);
            return 0;
        }
        return (int) counter[0];
    }
}
