// Stand-in for Minecraft: net.minecraftforge.client.event.RenderLevelStageEvent, only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
}
