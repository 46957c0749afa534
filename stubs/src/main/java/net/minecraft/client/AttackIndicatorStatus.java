// Stand-in for Minecraft (client): net.minecraft.client.AttackIndicatorStatus, only the members this mod calls.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF, CROSSHAIR, HOTBAR
}
