/*
 * Encodes many elemental and arcane spell visuals as one packet. Each packet holds an opcode byte,
 * up to 16 integer ids, a position, and up to 8 floats whose meaning depends on the opcode. encode
 * cuts the arrays to those lengths. decode bounds the counts again and clamps each float, so the
 * client effect handler always gets at most 16 ids and 8 finite floats between -64 and 64.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.ElementalSpellClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C — one compact opcode packet for elemental spell VFX.
 */
public class ElementalSpellEffectPacket {

    /**
     * The opcodes come in groups starting at 0, 20 and 40; the values 14 to 19 and 28 to 39 have
     * no constant here.
     */
    public static final byte HAND_CRACKLE = 0;
    public static final byte BALL = 1;
    public static final byte CHAIN_CHARGE = 2;
    public static final byte CHAIN = 3;
    public static final byte EARTH_WARN = 4;
    public static final byte EARTH_SPIKE = 5;
    public static final byte EARTH_RIFT = 6;
    public static final byte WIND_CHARGE = 7;
    public static final byte WIND_HIT = 8;
    public static final byte GUST = 9;
    public static final byte GUST_CHOC = 10;
    public static final byte GUST_REFLECT = 11;
    public static final byte CONVERGE = 12;
    public static final byte BEAM = 13;
    /**
     * WATER_FIRST has the same value as GEYSER_WARN, so both constants select the same opcode.
     */
    public static final byte WATER_FIRST = 20;
    public static final byte GEYSER_WARN = 20;
    public static final byte GEYSER = 21;
    public static final byte SPOUT = 22;
    public static final byte SPOUT_BALL = 23;
    public static final byte SHIELD = 24;
    public static final byte SHIELD_HIT = 25;
    public static final byte SHIELD_BURST = 26;
    public static final byte ORB_SPLASH = 27;

    // --- Arcane set ---------------------------------------
    public static final byte ARCANE_FIRST = 40;
    /**
     * BLAST_MARK has the same value, 40, as ARCANE_FIRST.
     */
    public static final byte BLAST_MARK = 40;
    public static final byte BLAST = 41;
    public static final byte TRANSFER = 42;
    public static final byte MISSILE = 43;
    public static final byte MISSILES_CHANNEL = 44;
    public static final byte ORB = 45;
    public static final byte ORB_HIT = 46;
    public static final byte STASIS = 47;
    public static final byte STASIS_BREAK = 48;
    public static final byte SINGULARITY = 49;
    public static final byte SINGULARITY_SLAM = 50;
    public static final byte CONV_TRAIL = 51;

    /**
     * Upper limits on the array lengths, applied when writing and again when reading.
     */
    private static final int MAX_IDS = 16;
    private static final int MAX_F = 8;

    private final byte kind;
    private final int[] ids;
    private final double x, y, z;
    private final float[] floats;

    public ElementalSpellEffectPacket(byte kind, int[] ids, double x, double y, double z,
                                      float... floats) {
        this.kind = kind;
        // Null arrays become empty ones, so encode can take their lengths without null checks.
        this.ids = ids == null ? new int[0] : ids;
        this.x = x;
        this.y = y;
        this.z = z;
        this.floats = floats == null ? new float[0] : floats;
    }

    public static void encode(ElementalSpellEffectPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        int n = Math.min(MAX_IDS, p.ids.length);
        // Each count goes out as a single byte, and the caps of 16 and 8 keep it small enough to
        // fit.
        buf.writeByte(n);
        for (int i = 0; i < n; i++) buf.m_130130_(p.ids[i]);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        int m = Math.min(MAX_F, p.floats.length);
        buf.writeByte(m);
        for (int i = 0; i < m; i++) buf.writeFloat(p.floats[i]);
    }

    public static ElementalSpellEffectPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        // readByte returns a signed value, so a count byte above 127 reads as negative and
        // Math.max raises it to 0. A count of 20 is cut to 16.
        int n = Math.min(MAX_IDS, Math.max(0, buf.readByte()));
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = buf.m_130242_();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        int m = Math.min(MAX_F, Math.max(0, buf.readByte()));
        float[] floats = new float[m];
        for (int i = 0; i < m; i++) {
            float v = buf.readFloat();
            // Non-finite floats become 0, and other values are held between -64 and 64: 100
            // becomes 64, -3.5 stays, and NaN becomes 0.
            floats[i] = Float.isFinite(v) ? Math.max(-64f, Math.min(64f, v)) : 0f;
        }
        return new ElementalSpellEffectPacket(kind, ids, x, y, z, floats);
    }

    public static void handle(ElementalSpellEffectPacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ElementalSpellClientEffects.receive(p.kind, p.ids, p.x, p.y, p.z, p.floats)));
        ctx.get().setPacketHandled(true);
    }
}
