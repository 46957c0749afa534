// Stand-in for Minecraft: net.minecraftforge.eventbus.api.EventPriority, only the members this mod calls.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    ;
}
