/*
 * Carries one of five frost visual cues from the server to the client and replays it there. The
 * factory methods pack each kind's arguments into the shared fields x, y, z, a, b, c, entity and
 * ticks. encode writes every field whatever the kind, and decode reads them back in the same order
 * and bounds the per-kind values. handle then switches on kind to call the matching
 * FrostSpellClientEffects method on the client's main thread.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.FrostSpellClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Triggers the client-side frost spell visuals: burst, floor, wave, feet and glide.
 *
 * <p>The generic fields {@code a}, {@code b} and {@code c} carry different values per kind; see the
 * factory methods for what each kind puts in them.
 */
public class FrostSpellEffectPacket {

    /**
     * Kind tags are written as the first byte, and both decode and handle switch on them. A new
     * kind needs a case in each, because unknown values fall into empty defaults and draw nothing.
     */
    public static final byte BURST = 0;
    public static final byte FLOOR = 1;
    public static final byte WAVE = 2;
    public static final byte FEET = 3;
    public static final byte GLIDE = 4;

    private final byte kind;
    private final double x, y, z;
    /**
     * Shared argument slots whose meaning depends on kind: BURST uses a for shard count, b for
     * power and c for ground height.
     */
    private final float a, b, c;
    private final int entity, ticks;

    private FrostSpellEffectPacket(byte kind, double x, double y, double z, float a, float b, float c,
                                   int entity, int ticks) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.a = a;
        this.b = b;
        this.c = c;
        this.entity = entity;
        this.ticks = ticks;
    }

    /** Ice shard burst; {@code ground} is the floor height, or NaN to fall back to 64 blocks below. */
    public static FrostSpellEffectPacket burst(double x, double y, double z, int shards, float power,
                                               double ground) {
        // The shard count travels as a float and handle casts it back to int. With a NaN ground
        // and y = 70, c becomes 6.0.
        return new FrostSpellEffectPacket(BURST, x, y, z, shards, power,
                Double.isNaN(ground) ? (float) (y - 64) : (float) ground, 0, 0);
    }

    /** A frost floor patch with the given radius, lifetime and angle. */
    public static FrostSpellEffectPacket floor(double x, double y, double z, float radius, float seconds, float angle) {
        return new FrostSpellEffectPacket(FLOOR, x, y, z, radius, seconds, angle, 0, 0);
    }

    /** An expanding frost wave; {@code floorSeconds} is the lifetime of the floor it leaves. */
    public static FrostSpellEffectPacket wave(double x, double y, double z, float radius, float floorSeconds) {
        return new FrostSpellEffectPacket(WAVE, x, y, z, radius, floorSeconds, 0, 0, 0);
    }

    /** Frost on an entity's feet for {@code ticks} ticks. */
    public static FrostSpellEffectPacket feet(int entityId, int ticks) {
        return new FrostSpellEffectPacket(FEET, 0, 0, 0, 0, 0, 0, entityId, ticks);
    }

    /** Glide along the given horizontal direction over {@code distance} blocks. */
    public static FrostSpellEffectPacket glide(float dirX, float dirZ, float distance, int ticks) {
        return new FrostSpellEffectPacket(GLIDE, 0, 0, 0, dirX, dirZ, distance, 0, ticks);
    }

    public static void encode(FrostSpellEffectPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.kind);
        buf.writeDouble(p.x);
        buf.writeDouble(p.y);
        buf.writeDouble(p.z);
        buf.writeFloat(p.a);
        buf.writeFloat(p.b);
        buf.writeFloat(p.c);
        // Both always written so encode/decode never disagree on the byte layout.
        buf.m_130130_(p.entity);
        // Negative ticks are sent as 0, so decode never gets a negative tick count from this
        // encoder.
        buf.m_130130_(Math.max(0, p.ticks));
    }

    public static FrostSpellEffectPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float a = buf.readFloat();
        float b = buf.readFloat();
        float c = buf.readFloat();
        int entity = buf.m_130242_();
        // Every kind's ticks are capped at 600 first, and GLIDE then lowers the cap to 100. A
        // value of 450 becomes 100 for a glide but stays 450 for feet.
        int ticks = Math.min(600, buf.m_130242_());
        // Clamp to each kind's sane client range so a malformed packet can't spawn an absurd effect
        // or a very long loop.
        switch (kind) {
            // A BURST built with 100 shards and power 5 arrives as 40 shards and power 3. Only a
            // and b are bounded, so the ground height in c passes through unchanged.
            case BURST -> {
                a = Mth.m_14036_(a, 1, 40);
                b = Mth.m_14036_(b, 0.1f, 3);
            }
            case FLOOR -> {
                a = Mth.m_14036_(a, 0.2f, 8);
                b = Mth.m_14036_(b, 0.1f, 10);
            }
            case WAVE -> {
                a = Mth.m_14036_(a, 0.5f, 16);
                b = Mth.m_14036_(b, 0.1f, 20);
            }
            // a and b are direction components kept within -1 to 1, and c is the distance kept
            // within 0 to 32 blocks. The direction is not normalised, so (1, 1) stays as sent.
            case GLIDE -> {
                a = Mth.m_14036_(a, -1f, 1f);
                b = Mth.m_14036_(b, -1f, 1f);
                c = Mth.m_14036_(c, 0, 32);
                ticks = Math.min(ticks, 100);
            }
            // FEET and unknown kinds land here and keep their values as read, apart from the
            // shared ticks cap.
            default -> {
            }
        }
        return new FrostSpellEffectPacket(kind, x, y, z, a, b, c, entity, ticks);
    }

    public static void handle(FrostSpellEffectPacket p, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the effect onto the main thread, off the network thread. DistExecutor
        // runs the inner supplier only on a client, so a dedicated server never touches the client
        // effects class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            switch (p.kind) {
                case BURST -> FrostSpellClientEffects.burst(p.x, p.y, p.z, (int) p.a, p.b, p.c);
                case FLOOR -> FrostSpellClientEffects.floor(p.x, p.y, p.z, p.a, p.b, p.c);
                case WAVE -> FrostSpellClientEffects.wave(p.x, p.y, p.z, p.a, p.b);
                case FEET -> FrostSpellClientEffects.feet(p.entity, p.ticks);
                case GLIDE -> FrostSpellClientEffects.glide(p.a, p.b, p.c, p.ticks);
                default -> {
                }
            }
        }));
        // The packet is marked handled right after queuing, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
