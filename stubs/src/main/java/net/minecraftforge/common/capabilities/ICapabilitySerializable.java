// Stand-in for Forge: net.minecraftforge.common.capabilities.ICapabilitySerializable, only the members this mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T extends net.minecraft.nbt.Tag> extends ICapabilityProvider, net.minecraftforge.common.util.INBTSerializable<T> {
}
