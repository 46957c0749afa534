// Stand-in for Minecraft: net.minecraft.nbt number and array tags (ByteTag ... DoubleTag, IntArrayTag, ...) as one package-private class; the mod names none of them.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/** A number (types 1-6) or a primitive array (7, 11, 12), kept with its NBT type id. */
final class ValueTag implements Tag {
    final byte type;
    final Object value;

    ValueTag(int type, Object value) { this.type = (byte) type; this.value = value; }

    /**
     * Getters convert through Number, cutting a float or double toward zero (-1.5 gives -1); the
     * game's float and double tags floor it (-2).
     */
    Number number() { return value instanceof Number n ? n : 0; }

    @Override public byte m_7060_() { return type; }

    @Override public Tag m_6426_() {
        if (value instanceof byte[] a) return new ValueTag(type, a.clone());
        if (value instanceof int[] a) return new ValueTag(type, a.clone());
        if (value instanceof long[] a) return new ValueTag(type, a.clone());
        return this;
    }

    @Override public void m_6434_(DataOutput out) throws IOException {
        switch (type) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> { byte[] a = (byte[]) value; out.writeInt(a.length); out.write(a); }
            case 11 -> { int[] a = (int[]) value; out.writeInt(a.length); for (int v : a) out.writeInt(v); }
            case 12 -> { long[] a = (long[]) value; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
            default -> throw new IOException("bad tag type " + type);
        }
    }

    @Override public String m_7916_() { return toString(); }

    @Override public boolean equals(Object o) {
        return o instanceof ValueTag t && t.type == type && Objects.deepEquals(t.value, value);
    }

    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{value}) * 31 + type; }

    @Override public String toString() {
        return switch (type) {
            case 1 -> value + "b";
            case 2 -> value + "s";
            case 4 -> value + "L";
            case 5 -> value + "f";
            case 6 -> value + "d";
            // Arrays print as [I;1, 2] here; the game writes [I;1,2] and [B;1B,2B].
            case 7 -> Arrays.toString((byte[]) value).replace("[", "[B;");
            case 11 -> Arrays.toString((int[]) value).replace("[", "[I;");
            case 12 -> Arrays.toString((long[]) value).replace("[", "[L;");
            default -> String.valueOf(value);
        };
    }
}
