/*
 * Sends a currency byte, a balance, a result code, and a message key with arguments from server to
 * client. encode writes these in a fixed order and decode reads them back in the same order.
 * handle forwards them on the main thread to ClientPacketHandlers.handleSpellMasterState when
 * running on the client. Both ends cap the argument count at MAX_ARGS and pass MAX_TEXT as the
 * bound for every string.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: the account's currency and balance, and the outcome of the last
 *  requested action as a message key with up to four arguments. */
public class SpellMasterStatePacket {

    public static final byte RESULT_NONE = 0;   // no action performed
    public static final byte RESULT_OK = 1;
    public static final byte RESULT_FAIL = 2;

    private static final int MAX_TEXT = 256;
    private static final int MAX_ARGS = 4;

    private final byte currency;
    private final long balance;
    private final byte result;
    private final String messageKey;
    private final List<String> args;

    public SpellMasterStatePacket(byte currency, long balance, byte result, String messageKey, List<String> args) {
        this.currency = currency;
        this.balance = balance;
        this.result = result;
        // A null key becomes an empty string, so encode always has a key to write and the client
        // never receives null.
        this.messageKey = messageKey != null ? messageKey : "";
        this.args = args;
    }

    public static void encode(SpellMasterStatePacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.currency);
        buf.writeLong(p.balance);
        buf.writeByte(p.result);
        buf.m_130072_(p.messageKey, MAX_TEXT);
        // Arguments past the fourth are dropped: a list of six writes a count of 4 and only its
        // first four entries, which is exactly what decode expects.
        int n = Math.min(MAX_ARGS, p.args.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.m_130072_(p.args.get(i), MAX_TEXT);
        }
    }

    public static SpellMasterStatePacket decode(FriendlyByteBuf buf) {
        byte currency = buf.readByte();
        long balance = buf.readLong();
        byte result = buf.readByte();
        String key = buf.m_130136_(MAX_TEXT);
        // The signed count byte is clamped to 0..MAX_ARGS before the list is sized. A byte of -3
        // reads as no arguments, and a value above 4 still reads only four strings.
        int n = Math.min(MAX_ARGS, Math.max(0, buf.readByte()));
        List<String> args = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            args.add(buf.m_130136_(MAX_TEXT));
        }
        return new SpellMasterStatePacket(currency, balance, result, key, args);
    }

    public static void handle(SpellMasterStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleSpellMasterState(
                        p.currency, p.balance, p.result, p.messageKey, p.args)));
        ctx.get().setPacketHandled(true);
    }
}
