// Stand-in for Minecraft (client): net.minecraft.client.renderer.Sheets, only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation BLOCK_ATLAS =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /** translucentCullBlockSheet */
    public static RenderType m_110791_() {
        return RenderType.of("item_entity_translucent_cull", BLOCK_ATLAS);
    }
}
