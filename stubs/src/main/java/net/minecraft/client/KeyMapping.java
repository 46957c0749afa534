// Stand-in for Minecraft (client): net.minecraft.client.KeyMapping, only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
}
