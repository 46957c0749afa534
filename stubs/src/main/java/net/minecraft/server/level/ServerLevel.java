// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel, only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** Host: told of each entity that joins, as the game's entity tracker sends its spawn packet to the client. */
    public Consumer<Entity> tracker = e -> {};

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }

    @Override public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        tracker.accept(entity);
        return true;
    }

    public DimensionDataStorage m_8895_() { return server.dataStorage(); }
    /** World spawn: the surface at the origin. */
    public BlockPos m_220360_() { return BlockPos.f_121853_; }

    @Nullable public Entity m_8791_(UUID uuid) { return entityByUuid(uuid); }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** One game tick: time advances, each live entity counts its tickCount and ticks, removed ones go. */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            e.f_19797_++;
            e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    /** Particles go nowhere; returns how many players would have been sent them (those within 32 blocks). */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) < 32 * 32) n++;
        return n;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean longRange, double x, double y,
                                                       double z, int count, double dx, double dy, double dz, double speed) {
        double range = longRange ? 512 : 32;
        return player.m_9236_() == this && player.m_20275_(x, y, z) < range * range;
    }
}
