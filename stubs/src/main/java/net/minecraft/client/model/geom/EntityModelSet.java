// Stand-in for Minecraft (client): net.minecraft.client.model.geom.EntityModelSet, only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Layer definitions by location (the host puts in those registered by the mod). */
public class EntityModelSet {
    public final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** bakeLayer: the registered definition baked; vanilla layers, not defined here, give a bare root */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        LayerDefinition definition = roots.get(layer);
        return definition != null ? definition.m_171564_() : new ModelPart();
    }
}
