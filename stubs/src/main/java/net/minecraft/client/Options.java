// Stand-in for Minecraft (client): net.minecraft.client.Options, only the members this mod calls.
package net.minecraft.client;

public class Options {
}
