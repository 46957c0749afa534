// Stand-in for Minecraft: net.minecraftforge.common.extensions.IForgeMenuType, only the members this mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType<T> {
}
