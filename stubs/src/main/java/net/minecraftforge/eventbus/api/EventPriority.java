// Stand-in for Forge: net.minecraftforge.eventbus.api.EventPriority, only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
