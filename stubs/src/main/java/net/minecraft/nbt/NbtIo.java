// Stand-in for Minecraft: net.minecraft.nbt.NbtIo, only the members this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes the game's binary NBT format (a named root compound), gzip-compressed as player and level files are. */
public class NbtIo {
    /** readCompressed */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return m_128928_(in);
        }
    }

    /** writeCompressed */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            m_128941_(tag, out);
        }
    }

    /** read: a root compound (type byte, empty name, payload). */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        // Payload errors reach the caller as IOException here; the game catches them while reading
        // the root and rethrows an unchecked ReportedException.
        return (CompoundTag) readPayload(type, in, 0);
    }

    /** write */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        // The depth limit throws a checked IOException here, where the game throws an unchecked
        // exception.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return new ValueTag(1, in.readByte());
            case 2: return new ValueTag(2, in.readShort());
            case 3: return new ValueTag(3, in.readInt());
            case 4: return new ValueTag(4, in.readLong());
            case 5: return new ValueTag(5, in.readFloat());
            case 6: return new ValueTag(6, in.readDouble());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ValueTag(7, a); }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    c.m_128365_(name, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new ValueTag(11, a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new ValueTag(12, a); }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
