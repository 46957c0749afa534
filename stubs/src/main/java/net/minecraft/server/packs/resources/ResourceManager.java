// Stand-in for Minecraft: net.minecraft.server.packs.resources.ResourceManager, only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Resources are the class path's assets/<namespace>/<path> files. */
public interface ResourceManager {
    ResourceManager CLASS_PATH = loc -> {
        String path = "assets/" + loc.m_135827_() + "/" + loc.m_135815_();
        return ResourceManager.class.getClassLoader().getResource(path) == null
                ? Optional.empty() : Optional.of(new Resource(path));
    };

    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);
}
