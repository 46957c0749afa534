// Stand-in for Minecraft (client): net.minecraft.client.player.AbstractClientPlayer, only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A player as the client sees it: skin and arm model come from its tab-list entry. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    private PlayerInfo playerInfo() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    /** getSkinTextureLocation */
    public ResourceLocation m_108560_() {
        PlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }

    /** getModelName */
    public String m_108564_() {
        PlayerInfo info = playerInfo();
        return info == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : info.m_105336_();
    }
}
