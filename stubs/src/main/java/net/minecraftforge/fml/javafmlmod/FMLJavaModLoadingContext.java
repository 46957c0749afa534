// Stand-in for Forge: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, only the members this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    /** The mod bus handed to the mod; the host may replace it before constructing the mod and fires the mod-bus events on it. */
    public static IEventBus modEventBus = new EventBus();
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
