// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.PlayerInfo, only the members this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** A tab-list entry: the profile, its skin and arm model. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** getModelName */
    public String m_105336_() {
        return DefaultPlayerSkin.m_118629_(profile.getId());
    }

    /** getSkinLocation */
    public ResourceLocation m_105337_() {
        return Minecraft.m_91087_().m_91109_().m_240306_(profile);
    }
}
