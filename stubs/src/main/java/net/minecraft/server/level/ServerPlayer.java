// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer, only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

/** The server's player: its server and level, the connection the host gives it at login, and a disconnected flag. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public boolean m_9232_() {
        return disconnected;
    }

    @Override
    public boolean m_20310_(int level) {
        return f_8924_.m_129944_(m_36316_()) >= level;
    }

    /** Same-level teleport (the host has a single level). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (f_8906_ != null) f_8906_.m_9774_(x, y, z, yRot, xRot);
        else m_7678_(x, y, z, yRot, xRot);
    }

    /** Closes the open menu; Forge posts PlayerContainerEvent.Close with it before the inventory menu is back. */
    @Override
    public void m_6915_() {
        f_36096_.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        f_36096_ = f_36095_;
    }
}
