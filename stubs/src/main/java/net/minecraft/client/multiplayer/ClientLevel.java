// Stand-in for Minecraft (client): net.minecraft.client.multiplayer.ClientLevel, only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's view of the world. With the server in the same process, it shows the server level's entities
 * (the local player in place of its server copy) and the server's game time, as the host sets through {@link #shows}.
 */
public class ClientLevel extends Level {
    private Level shown;

    public ClientLevel() {
        super(true);
    }

    /** Host: the server level this client sees. */
    public void shows(Level serverLevel) {
        this.shown = serverLevel;
    }

    @Override
    public List<Entity> entityList() {
        List<Entity> out = super.entityList();
        if (shown == null) return out;
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        for (Entity e : shown.entityList()) out.add(local != null && e.m_19879_() == local.m_19879_() ? local : e);
        return out;
    }

    @Override
    public long m_46467_() {
        return shown != null ? shown.m_46467_() : super.m_46467_();
    }
}
