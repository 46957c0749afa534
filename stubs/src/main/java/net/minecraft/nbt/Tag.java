// Stand-in for Minecraft: net.minecraft.nbt.Tag, only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One NBT value; type ids as in the game's binary format (1 byte ... 10 compound, 11 int array, 12 long array). */
public interface Tag {
    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** write: the payload in the binary NBT format (type and name are written by the container). */
    void m_6434_(DataOutput out) throws IOException;

    /** getAsString */
    String m_7916_();
}
