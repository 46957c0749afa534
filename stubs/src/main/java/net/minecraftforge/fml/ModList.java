// Stand-in for Forge: net.minecraftforge.fml.ModList, only the members this mod calls.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ModList {
    /** Ids of the loaded mods; the host adds the mod's own id and any optional companion it counts as present. */
    public static final Set<String> LOADED = new CopyOnWriteArraySet<>(Set.of("minecraft", "forge"));
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LOADED.contains(modId);
    }
}
