/*
 * Sends a knight spell cue to the client as a kind byte plus three integers. handle forwards them
 * untouched to KnightSpellClientEffects.receive on the client's main thread. encode and decode
 * mirror each other field by field, with no per-kind checks between them.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.KnightSpellClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Triggers the client-side knight spell visuals. Each packet carries a kind, two integer arguments
 * ({@code a}/{@code b}) and a flag set, all passed to the client effect receiver.
 */
public class KnightSpellEffectPacket {

    /**
     * Kind codes run from 0 to 20. This class only carries the byte and never interprets it.
     */
    public static final byte START_FLAIL = 0;
    public static final byte START_LANCE = 1;
    public static final byte START_DRAW = 2;
    public static final byte HIT = 3;
    public static final byte LAUNCH = 4;
    public static final byte LAND = 5;
    public static final byte DRAWN_BLADE = 6;
    public static final byte DRAWN_END = 7;
    public static final byte ARMOR_BREAK = 8;
    public static final byte BLADE_HIT = 9;
    public static final byte CHARGE_START = 10;
    public static final byte CHARGE_END = 11;
    public static final byte DASH_START = 12;
    public static final byte DASH_END = 13;
    public static final byte WALL_SLAM = 14;
    public static final byte CROSS_START = 15;
    public static final byte CROSS_X = 16;
    public static final byte SENTENCE_START = 17;
    public static final byte SENTENCE_IMPACT = 18;
    public static final byte SENTENCE_CANCEL = 19;
    public static final byte SLOWED = 20;

    /**
     * Style numbers are not referenced inside this class itself. They are public values for
     * building packets.
     */
    public static final int STYLE_FLAIL = 0;
    public static final int STYLE_LANCE = 1;
    public static final int STYLE_DRAW = 2;
    public static final int STYLE_CHARGE = 3;
    public static final int STYLE_CROSS = 4;
    public static final int STYLE_SENTENCE = 5;

    // Flag bits are interpreted per kind, so the same value appears under several names.
    public static final int FLAG_HOLD = 1;
    public static final int FLAG_STUN = 2;
    public static final int FLAG_ECHO = 1;
    public static final int FLAG_SMALL = 1;
    public static final int FLAG_WIDE = 1;
    public static final int FLAG_SLOW = 2;

    private final byte kind;
    private final int a, b, flags;

    /**
     * The constructor is public and accepts any combination of kind, a, b and flags as given.
     */
    public KnightSpellEffectPacket(byte kind, int a, int b, int flags) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.flags = flags;
    }

    /**
     * The write order (kind, a, b, flags) must match the order decode reads them in. A mismatch
     * would shift every value after it.
     */
    public static void encode(KnightSpellEffectPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.m_130130_(p.a);
        buf.m_130130_(p.b);
        buf.m_130130_(p.flags);
    }

    /**
     * Every field is read back exactly as written, with no bounds applied.
     */
    public static KnightSpellEffectPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        int a = buf.m_130242_();
        int b = buf.m_130242_();
        int flags = buf.m_130242_();
        return new KnightSpellEffectPacket(kind, a, b, flags);
    }

    public static void handle(KnightSpellEffectPacket p, Supplier<NetworkEvent.Context> ctx) {
        // receive runs only on a client, on its main thread. The nested supplier keeps the client
        // effects class from being loaded on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KnightSpellClientEffects.receive(p.kind, p.a, p.b, p.flags)));
        ctx.get().setPacketHandled(true);
    }
}
