// Stand-in for Minecraft (client): net.minecraft.client.resources.DefaultPlayerSkin, only the members this mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
