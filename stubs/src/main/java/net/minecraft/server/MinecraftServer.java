// Stand-in for Minecraft: net.minecraft.server.MinecraftServer, only the members this mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** One server with one flat level, its players and its saved data; the host builds it and calls m_5703_ each tick. */
public class MinecraftServer {
    private final Path worldDir;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PlayerList playerList = new PlayerList(profileCache);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerLevel overworld;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public ServerLevel m_129783_() { return overworld; }
    public Iterable<ServerLevel> m_129785_() { return java.util.List.of(overworld); }
    public PlayerList m_6846_() { return playerList; }
    public GameProfileCache m_129927_() { return profileCache; }
    public int m_129921_() { return tickCount; }
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()); }
    public DimensionDataStorage dataStorage() { return dataStorage; }
    /** Operators have level 4, everyone else 0. */
    public int m_129944_(GameProfile profile) { return playerList.m_11303_(profile) ? 4 : 0; }

    /** On the server thread the task runs at once (as the game's executor does there); from elsewhere it waits for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else pending.add(task);
    }

    /** tell: always queues the task, so it runs at the start of the next tick. */
    public void m_6937_(TickTask task) {
        pending.add(task);
    }

    /** Server tick: runs waiting tasks, counts the tick and ticks every level. */
    public void m_5703_(BooleanSupplier hasTimeLeft) {
        for (Runnable task; (task = pending.poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : m_129785_()) level.m_8793_(hasTimeLeft);
    }
}
