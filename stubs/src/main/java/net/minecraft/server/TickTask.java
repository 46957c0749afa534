// Stand-in for Minecraft: net.minecraft.server.TickTask, only the members this mod calls.
package net.minecraft.server;

/** A task handed to the server for a later tick; the tick it was made on is not read here. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
