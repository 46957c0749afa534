// Stand-in for Minecraft (client): net.minecraft.client.resources.SkinManager, only the members this mod calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /** getInsecureSkinLocation: a profile carrying skin textures gets its own skin id, others the default skin */
    public ResourceLocation m_240306_(GameProfile profile) {
        if (profile.getProperties().containsKey("textures")) {
            return ResourceLocation.fromNamespaceAndPath("minecraft", "skins/" + profile.getId());
        }
        return DefaultPlayerSkin.m_118627_(profile.getId());
    }
}
