// Stand-in for Minecraft (client): net.minecraft.client.resources.model.ModelBakery, only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    /** DESTROY_TYPES: the ten crumbling stages */
    public static final List<RenderType> f_119229_ = destroyTypes();

    private static List<RenderType> destroyTypes() {
        List<RenderType> types = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            types.add(RenderType.m_110494_(ResourceLocation.fromNamespaceAndPath("minecraft",
                    "textures/block/destroy_stage_" + i + ".png")));
        }
        return List.copyOf(types);
    }
}
