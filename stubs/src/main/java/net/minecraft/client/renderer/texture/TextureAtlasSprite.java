// Stand-in for Minecraft (client): net.minecraft.client.renderer.texture.TextureAtlasSprite, only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A sprite of an atlas, known by its texture id. */
public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "sprite " + name;
    }
}
