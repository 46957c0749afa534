// Stand-in for Minecraft (client): net.minecraft.client.Camera, only the members this mod calls.
package net.minecraft.client;

public class Camera {
}
