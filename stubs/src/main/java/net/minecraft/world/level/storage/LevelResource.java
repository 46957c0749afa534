// Stand-in for Minecraft: net.minecraft.world.level.storage.LevelResource, only the members this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78176_ = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }
}
