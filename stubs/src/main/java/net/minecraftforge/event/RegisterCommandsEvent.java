// Stand-in for Minecraft: net.minecraftforge.event.RegisterCommandsEvent, only the members this mod calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent extends net.minecraftforge.eventbus.api.Event {
}
