// Stand-in for Forge: net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent, only the members this mod calls.
package net.minecraftforge.common.capabilities;

/** Fired by the host on the mod bus. */
public class RegisterCapabilitiesEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public <T> void register(Class<T> type) {
        CapabilityManager.get(type.getName()).registered = true;
    }
}
