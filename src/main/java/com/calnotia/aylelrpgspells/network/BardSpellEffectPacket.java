/*
 * Sends one bard spell visual, which is one of four kinds: tunnel, pass, ballad or wave. Every
 * kind uses one fixed layout of two points, five floats, two bytes and a duration. The factory
 * methods fill the fields each kind needs and zero the rest, and the ballad and wave kinds reuse
 * slots for other meanings. decode re-checks the values according to the kind, so the client
 * effect gets bounded input whatever was sent. handle passes the fields on unchanged.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.client.BardSpellClientEffects;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C — plays a bard spell's visuals (see {@link BardSpellClientEffects}). */
public class BardSpellEffectPacket {

    /**
     * The kind opcode is the first byte on the wire. In decode, any value other than WAVE or
     * BALLAD gets only the face checks.
     */
    public static final byte TUNNEL = 0;
    public static final byte PASS = 1;
    public static final byte BALLAD = 2;
    public static final byte WAVE = 3;

    private final byte kind;
    private final double ax, ay, az, bx, by, bz;
    private final float dirX, dirZ, length, halfWidth, speed;
    private final byte faceA, faceB;
    private final int duration;

    /**
     * Private, so packets are built only through the kind factories, which set every field the
     * kind doesn't use to zero.
     */
    private BardSpellEffectPacket(byte kind,
                                  double ax, double ay, double az,
                                  double bx, double by, double bz,
                                  float dirX, float dirZ, float length, float halfWidth, float speed,
                                  byte faceA, byte faceB, int duration) {
        this.kind = kind;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        this.bx = bx;
        this.by = by;
        this.bz = bz;
        this.dirX = dirX;
        this.dirZ = dirZ;
        this.length = length;
        this.halfWidth = halfWidth;
        this.speed = speed;
        this.faceA = faceA;
        this.faceB = faceB;
        this.duration = duration;
    }

    public static BardSpellEffectPacket tunnel(Vec3 a, Direction faceA, Vec3 b, Direction faceB, int duration) {
        // Both faces are stored as bytes from Direction.m_122411_, and decode passes them through
        // the 0 and 5 bounds.
        return new BardSpellEffectPacket(TUNNEL, a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_,
                b.f_82481_, 0, 0, 0, 0, 0,
                (byte) faceA.m_122411_(), (byte) faceB.m_122411_(), duration);
    }

    public static BardSpellEffectPacket pass(Vec3 a, Vec3 b) {
        return new BardSpellEffectPacket(PASS, a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_,
                b.f_82481_, 0, 0, 0, 0, 0, (byte) 0, (byte) 0, 0);
    }

    /** The ballad radius travels in the first float slot. */
    public static BardSpellEffectPacket ballad(Vec3 center, float radius) {
        return new BardSpellEffectPacket(BALLAD, center.f_82479_, center.f_82480_, center.f_82481_,
                0, 0, 0, radius, 0, 0, 0, 0, (byte) 0, (byte) 0, 0);
    }

    /** The wave count travels in {@code faceA} and the interval in {@code duration}. */
    public static BardSpellEffectPacket wave(Vec3 origin, float dirX, float dirZ,
                                             float length, float halfWidth, float speed,
                                             int waves, int intervalTicks) {
        // The wave count and interval pass through Mth.m_14045_ with the bounds decode also uses,
        // 1 and 8 and 1 and 40, so the count fits in the faceA byte.
        return new BardSpellEffectPacket(WAVE, origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, 0, 0,
                dirX, dirZ, length, halfWidth, speed,
                (byte) Mth.m_14045_(waves, 1, 8), (byte) 0,
                Mth.m_14045_(intervalTicks, 1, 40));
    }

    public static void encode(BardSpellEffectPacket p, FriendlyByteBuf buf) {
        // Every kind writes the same layout: one kind byte, six doubles (48 bytes), five floats
        // (20 bytes) and two face bytes. That makes 71 bytes before the duration, whatever the
        // kind.
        buf.writeByte(p.kind);
        buf.writeDouble(p.ax);
        buf.writeDouble(p.ay);
        buf.writeDouble(p.az);
        buf.writeDouble(p.bx);
        buf.writeDouble(p.by);
        buf.writeDouble(p.bz);
        buf.writeFloat(p.dirX);
        buf.writeFloat(p.dirZ);
        buf.writeFloat(p.length);
        buf.writeFloat(p.halfWidth);
        buf.writeFloat(p.speed);
        buf.writeByte(p.faceA);
        buf.writeByte(p.faceB);
        // Negative durations are written as 0; -5, for example, is sent as 0.
        buf.m_130130_(Math.max(0, p.duration));
    }

    public static BardSpellEffectPacket decode(FriendlyByteBuf buf) {
        byte kind = buf.readByte();
        double ax = buf.readDouble(), ay = buf.readDouble(), az = buf.readDouble();
        double bx = buf.readDouble(), by = buf.readDouble(), bz = buf.readDouble();
        float dirX = buf.readFloat(), dirZ = buf.readFloat(), length = buf.readFloat();
        float halfWidth = buf.readFloat(), speed = buf.readFloat();
        byte faceA = buf.readByte(), faceB = buf.readByte();
        // The duration is capped at 1200 by Math.min before the checks for each kind. A wave
        // interval therefore meets that cap first and then its 1 and 40 bounds.
        int duration = Math.min(1200, buf.m_130242_());
        // Validate by kind: the wave reuses faceA/duration as wave count and interval,
        // the ballad reuses the first float as its radius.
        if (kind == WAVE) {
            faceA = (byte) Mth.m_14045_(faceA, 1, 8);
            duration = Mth.m_14045_(duration, 1, 40);
        } else {
            faceA = (byte) Mth.m_14045_(faceA, 0, 5);
        }
        // faceB gets the 0 and 5 bounds for every kind, including the kinds that send it as 0.
        faceB = (byte) Mth.m_14045_(faceB, 0, 5);
        if (kind == BALLAD) {
            // Only the ballad carries a value in dirX, its radius, and it gets bounds of 0.5 and
            // 64.
            dirX = Mth.m_14036_(dirX, 0.5F, 64.0F);
        }
        if (kind == WAVE) {
            length = Mth.m_14036_(length, 1.0F, 48.0F);
            halfWidth = Mth.m_14036_(halfWidth, 0.5F, 8.0F);
            // Speed has only a lower limit: 0.1 becomes 0.2, while large speeds pass unchanged.
            speed = Math.max(0.2F, speed);
        }
        return new BardSpellEffectPacket(kind, ax, ay, az, bx, by, bz, dirX, dirZ, length, halfWidth,
                speed, faceA, faceB, duration);
    }

    public static void handle(BardSpellEffectPacket p, Supplier<NetworkEvent.Context> ctx) {
        // Both points are rebuilt as Vec3 on the client; kinds built without a second point
        // deliver it as zeros.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BardSpellClientEffects.receive(p.kind, new Vec3(p.ax, p.ay, p.az),
                        new Vec3(p.bx, p.by, p.bz), p.dirX, p.dirZ, p.length, p.halfWidth, p.speed,
                        p.faceA, p.faceB, p.duration)));
        ctx.get().setPacketHandled(true);
    }
}
