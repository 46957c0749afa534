// Stand-in for Forge: net.minecraftforge.network.NetworkHooks, only the members this mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import host.Log;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    /** The player whose connection is the single in-process client; the host sets it at login (and after respawn), null when disconnected. */
    public static ServerPlayer connectedPlayer;

    private static int windowId;

    /**
     * Builds the menu on the server from the provider and makes it the player's open menu; when that player is the
     * connected one, the client rebuilds its copy from the extra data (through the menu type) and opens its screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        windowId = windowId % 100 + 1;
        FriendlyByteBuf out = new FriendlyByteBuf();
        extraDataWriter.accept(out);
        byte[] extraData = out.toByteArray();
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        Component title = provider.m_5446_();
        Log.line("screen", "menu \"" + title.getString() + "\" opened on the server for " + player.m_7755_().getString() + " (window " + windowId + ")");
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (connectedPlayer == null || client == null || !connectedPlayer.m_20148_().equals(player.m_20148_())) return;
        Log.line("packet", "server -> client OpenScreen (" + extraData.length + " bytes of extra data)");
        AbstractContainerMenu clientMenu = menu.m_6772_().create(windowId, client.m_150109_(), new FriendlyByteBuf(extraData));
        client.f_36096_ = clientMenu;
        MenuScreens.open(menu.m_6772_(), clientMenu, client.m_150109_(), title);
    }
}
