// Stand-in for Minecraft: net.minecraftforge.registries.DeferredRegister, only the members this mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
