// Stand-in for Forge: net.minecraftforge.common.util.INBTSerializable, only the members this mod calls.
package net.minecraftforge.common.util;

public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
