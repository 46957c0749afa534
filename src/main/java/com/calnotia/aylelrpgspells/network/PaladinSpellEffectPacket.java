/*
 * Packs a paladin effect cue into length-prefixed arrays, so one packet shape serves every kind.
 * encode truncates both arrays to their caps and writes each length as a byte ahead of its items.
 * decode reads the lengths back, bounds them again and cleans up the floats. handle then passes
 * everything to the client effect receiver on the main thread.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.PaladinSpellClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One-shot cue for the client-side paladin spell visuals: a kind, up to {@link #MAX_IDS} entity ids,
 * a position and up to {@link #MAX_F} float arguments, passed to
 * {@code PaladinSpellClientEffects.receive}. Decoded floats are clamped to [-64, 64] and non-finite
 * values become 0.
 */
public class PaladinSpellEffectPacket {

    public static final byte HAMMER = 0;
    public static final byte LIGHT = 1;
    public static final byte CONSECRATE = 2;
    public static final byte AVATAR = 3;
    public static final byte SPEAR_WARN = 4;
    public static final byte SPEAR = 5;
    public static final byte HEAL_MOTES = 6;
    public static final byte ANGEL_ARRIVE = 7;

    private static final int MAX_IDS = 16;
    private static final int MAX_F = 8;

    private final byte kind;
    private final int[] ids;
    private final double x, y, z;
    private final float[] f;

    /**
     * Null arrays become empty ones so encode can read their lengths. Non-null arrays are kept by
     * reference, so changes made to them before encoding are sent.
     */
    public PaladinSpellEffectPacket(byte kind, int[] ids, double x, double y, double z, float... f) {
        this.kind = kind;
        this.ids = ids == null ? new int[0] : ids;
        this.x = x;
        this.y = y;
        this.z = z;
        this.f = f == null ? new float[0] : f;
    }

    public static void encode(PaladinSpellEffectPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        // Only the first 16 ids are sent, so a 20-id array silently loses its last 4.
        int n = Math.min(MAX_IDS, p.ids.length);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) buf.m_130130_(p.ids[i]);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        // The float count is capped at 8 the same way, and the byte written equals the number of
        // floats that follow.
        int m = Math.min(MAX_F, p.f.length);
        buf.writeByte(m);
        for (int i = 0; i < m; i++) buf.writeFloat(p.f[i]);
    }

    public static PaladinSpellEffectPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        // readByte is signed, so a count byte above 127 reads as negative and max turns it into 0.
        // The upper bound limits the allocation to 16 ids.
        int n = Math.min(MAX_IDS, Math.max(0, buf.readByte()));
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) ids[i] = buf.m_130242_();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        int m = Math.min(MAX_F, Math.max(0, buf.readByte()));
        float[] f = new float[m];
        for (int i = 0; i < m; i++) {
            float v = buf.readFloat();
            // For example, 100 becomes 64, -80 becomes -64, NaN or infinity becomes 0, and 3.5
            // passes unchanged.
            f[i] = Float.isFinite(v) ? Math.max(-64f, Math.min(64f, v)) : 0f;
        }
        return new PaladinSpellEffectPacket(kind, ids, x, y, z, f);
    }

    public static void handle(PaladinSpellEffectPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Uses the same main-thread, client-only dispatch as the other effect packets, and hands
        // over the ids and f arrays as decoded.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PaladinSpellClientEffects.receive(p.kind, p.ids, p.x, p.y, p.z, p.f)));
        ctx.get().setPacketHandled(true);
    }
}
