// Stand-in for Minecraft: net.minecraft.world.level.storage.LevelData, only the members this mod calls.
package net.minecraft.world.level.storage;

/** Weather of the level; it is clear unless the host turns rain on. */
public class LevelData {
    private boolean raining;

    public boolean m_6533_() { return raining; }
}
