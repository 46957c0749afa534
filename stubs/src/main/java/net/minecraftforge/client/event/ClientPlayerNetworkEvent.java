// Stand-in for Forge: net.minecraftforge.client.event.ClientPlayerNetworkEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;

/** Posted by the host when the in-process client joins or leaves the server, or its player is replaced. */
public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
    protected ClientPlayerNetworkEvent(@Nullable LocalPlayer player) {
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    /** When the client player object is replaced (respawn): the new player. */
    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
            super(newPlayer);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable LocalPlayer player) {
            super(player);
        }
    }
}
