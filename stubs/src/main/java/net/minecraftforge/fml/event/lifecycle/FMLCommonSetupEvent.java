// Stand-in for Forge: net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent, only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

/** Fired by the host on the mod bus; queued work runs at once. */
public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
