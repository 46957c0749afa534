// Stand-in for Minecraft (client): net.minecraft.client.resources.model.ModelManager, only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Baked models by id (the host bakes the ids registered through ModelEvent.RegisterAdditional). */
public class ModelManager {
    public final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private final BakedModel missing = new BakedModel() {};

    /** Forge: getModel; the missing model for an unknown id */
    public BakedModel getModel(ResourceLocation id) {
        return models.getOrDefault(id, missing);
    }
}
