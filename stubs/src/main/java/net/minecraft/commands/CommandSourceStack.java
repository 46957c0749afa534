// Stand-in for Minecraft: net.minecraft.commands.CommandSourceStack, only the members this mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player or the server console, with an operator permission level (0-4). */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    @Nullable private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** sendSuccess: the message goes to the source as chat. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { tell(message.get()); }

    /** sendFailure */
    public void m_81352_(Component message) { tell(message); }

    private void tell(Component message) {
        if (player != null) player.m_213846_(message);
        else host.Log.line("chat", "to Server: " + message.getString());
    }
}
