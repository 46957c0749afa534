// Stand-in for Forge: net.minecraftforge.registries.RegisterEvent, only the members this mod calls.
package net.minecraftforge.registries;

/**
 * Fired by the host on the mod bus once per registry, in the order of ForgeRegistry.all();
 * each DeferredRegister attached to the bus creates and registers its entries for that registry.
 */
public class RegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }
}
