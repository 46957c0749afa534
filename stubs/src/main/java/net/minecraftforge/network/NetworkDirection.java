// Stand-in for Minecraft: net.minecraftforge.network.NetworkDirection, only the members this mod calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    ;
}
